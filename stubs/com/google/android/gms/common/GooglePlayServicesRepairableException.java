// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Play services base, served only as an AAR).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
