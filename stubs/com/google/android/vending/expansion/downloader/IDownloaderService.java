// Stand-in for com.google.android.vending.expansion.downloader.IDownloaderService (the Play APK
// expansion file downloader library, not served by Maven Central): what the app asks of the
// download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);
    /** The service answers the client at this messenger with its current download state. */
    void onClientUpdated(Messenger clientMessenger);
}
