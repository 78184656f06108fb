// Stand-in for com.google.android.vending.expansion.downloader.IDownloaderClient (the Play APK
// expansion file downloader library, not served by Maven Central): what the download service
// tells the app.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 14;
    int STATE_FAILED_FETCHING_URL = 16;

    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(int newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
