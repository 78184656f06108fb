// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// v = InterstitialAdListener.
package com.facebook.ads;

public interface v extends i {
    void onInterstitialDisplayed(a_2 ad);

    void onInterstitialDismissed(a_2 ad);
}
