// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): a failed request and its error code.
package com.millennialmedia.android;

public class MMException extends Exception {
    public static final int NO_FILL = 25;
    private final int mCode;

    public MMException(int code) {
        super("Millennial error " + code);
        mCode = code;
    }

    public int getCode() { return mCode; }
}
