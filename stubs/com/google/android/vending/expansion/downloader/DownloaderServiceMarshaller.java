// Stand-in for com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller (the
// Play APK expansion file downloader library, not served by Maven Central): the app's proxy to
// the download service, which talks to it through messages. The service finds its download URLs
// through the Play licensing server; this machine has none, so when a client asks for its state
// the service answers STATE_FAILED_FETCHING_URL, as the library does when that lookup fails.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    static final int MSG_SET_DOWNLOAD_FLAGS = 7;

    /** The service's end: what a connected stub hands to IDownloaderClient.onServiceConnected. */
    static Messenger serviceMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            int mFlags;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_DOWNLOAD_FLAGS:
                        mFlags = msg.arg1;
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        send(msg.replyTo, Message.obtain(null,
                                DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                                IDownloaderClient.STATE_FAILED_FETCHING_URL, 0));
                        break;
                }
            }
        });
    }

    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void setDownloadFlags(int flags) {
                send(msg, Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message request = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                request.replyTo = clientMessenger;
                send(msg, request);
            }
        };
    }

    private static void send(Messenger messenger, Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
