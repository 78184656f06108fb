/*
 * Receives broadcasts, including the downloader's alarm, and asks the expansion downloader library
 * to restart AndroidDownloaderService if a download is still needed; a failed package lookup is
 * only logged.
 */
package com.zallalia.fastlikeafox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AndroidBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    AndroidDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
