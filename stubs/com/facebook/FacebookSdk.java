// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK core; its AARs do not compile here):
// initialisation and the app's key hash.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public final class FacebookSdk {
    static Context sContext;

    public static boolean isInitialized() { return sContext != null; }

    public static void sdkInitialize(Context context) { sContext = context.getApplicationContext(); }

    /** The Base64 SHA-1 hash of the app's signing certificate, or null when it cannot be read. */
    public static String getApplicationSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            return Base64.encodeToString(sha1, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
