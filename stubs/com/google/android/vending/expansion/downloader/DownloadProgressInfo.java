// Stand-in for com.google.android.vending.expansion.downloader.DownloadProgressInfo (the Play APK
// expansion file downloader library, not served by Maven Central): bytes downloaded so far out of
// the total.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
