// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// ai = MoPubInterstitial.InterstitialAdListener.
package com.mopub.mobileads;

public interface ai {
    void onInterstitialLoaded(ah interstitial);

    void onInterstitialFailed(ah interstitial, ag errorCode);

    void onInterstitialShown(ah interstitial);

    void onInterstitialClicked(ah interstitial);

    void onInterstitialDismissed(ah interstitial);
}
