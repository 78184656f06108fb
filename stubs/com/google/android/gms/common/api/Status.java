// Stand-in for com.google.android.gms.common.api.Status (Play services base, served only as an
// AAR): the status code of a call (0 = success).
package com.google.android.gms.common.api;

public final class Status {
    private final int mCode;

    public Status(int statusCode) { mCode = statusCode; }

    public int getStatusCode() { return mCode; }

    public boolean isSuccess() { return mCode == 0; }

    public String toString() { return "Status{statusCode=" + mCode + "}"; }
}
