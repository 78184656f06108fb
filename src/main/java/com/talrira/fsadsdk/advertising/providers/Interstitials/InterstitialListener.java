/*
 * Five app-facing callbacks for an interstitial's load, failure, showing, dismissal and user
 * interaction.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

/** The app's interstitial callbacks. */
public interface InterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialShow();

    void onInterstitialDismiss();

    void onInterstitialInteract();
}
