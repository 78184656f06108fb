// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// dm = the SDK logger: b(tag) turns logging on, b(tag, message) and a(tag, message, value) log.
package com.amazon.device.ads;

import android.util.Log;

public class dm {
    private static boolean sEnabled;

    public static void b(String tag) { sEnabled = true; }

    public static void b(String tag, String message) {
        if (sEnabled) Log.d(tag, message);
    }

    public static void a(String tag, String message, boolean value) {
        if (sEnabled) Log.d(tag, message + ": " + value);
    }
}
