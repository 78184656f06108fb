// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// i = AdListener.
package com.facebook.ads;

public interface i {
    void onError(a_2 ad, h error);

    void onAdLoaded(a_2 ad);

    void onAdClicked(a_2 ad);
}
