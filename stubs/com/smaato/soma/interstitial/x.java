// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// x = InterstitialAdListener.
package com.smaato.soma.interstitial;

public interface x {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onFailedToLoadAd();

    void onWillClose();
}
