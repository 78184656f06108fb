// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, not served by Maven
// Central as a usable jar): the ad events, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(int errorCode) { }

    public void onAdOpened() { }

    public void onAdClosed() { }

    public void onAdLeftApplication() { }
}
