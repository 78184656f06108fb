// Stand-in for com.inmobi.ads.InMobiAdRequestStatus (InMobi SDK 6): why a request failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String mMessage;

    public InMobiAdRequestStatus(String message) { mMessage = message; }

    public String getMessage() { return mMessage; }

    public String toString() { return mMessage; }
}
