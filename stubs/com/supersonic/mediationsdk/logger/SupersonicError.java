// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): an error.
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
    private final int mCode;
    private final String mMessage;

    public SupersonicError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String toString() { return "errorCode:" + mCode + ", errorMessage:" + mMessage; }
}
