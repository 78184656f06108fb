// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// h = AdError.
package com.facebook.ads;

public class h {
    public static final h NO_FILL = new h(1001, "No fill");

    private final int mCode;
    private final String mMessage;

    public h(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String toString() { return mCode + " " + mMessage; }
}
