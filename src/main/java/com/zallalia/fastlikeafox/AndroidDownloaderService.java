/*
 * Gives the expansion-file downloader service the values the library asks for: the licensing
 * public key, the salt byte array, and the class name of the receiver that handles its alarms.
 */
package com.zallalia.fastlikeafox;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class AndroidDownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AndroidBroadcastReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
