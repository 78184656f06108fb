// Stand-in for com.google.android.vending.expansion.downloader.impl.DownloaderService (the Play
// APK expansion file downloader library, not served by Maven Central): the download service an
// app extends with its licence key, salt and alarm receiver. Without the Play licensing server it
// has nothing to fetch, so it stops once started.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();
    public abstract byte[] getSALT();
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
