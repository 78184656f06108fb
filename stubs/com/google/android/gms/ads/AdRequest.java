// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads): an ad request, built by
// its Builder; requests from a test device get test ads.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
