// Stand-in for com.google.android.vending.expansion.downloader.IStub (the Play APK expansion file
// downloader library, not served by Maven Central): the app's end of the link to the download
// service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();
    void connect(Context c);
    void disconnect(Context c);
}
