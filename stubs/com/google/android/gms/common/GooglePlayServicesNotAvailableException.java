// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (Play services base, served only as an AAR).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
