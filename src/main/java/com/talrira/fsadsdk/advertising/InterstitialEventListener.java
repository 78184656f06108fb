package com.talrira.fsadsdk.advertising;

/** Interstitial events that InterstitialManager reports to its owner. */
public interface InterstitialEventListener {
    void receivedAd();

    void failedToReceiveAd();

    void interactionWithAd();

    void onShow();

    void onDismiss();

    void onLoad();

    void allProvidersFailed();
}
