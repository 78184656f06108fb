// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// aq = AdListener.
package com.amazon.device.ads;

public interface aq {
    void onAdLoaded(aa ad, bc adProperties);

    void onAdFailedToLoad(aa ad, aj error);

    void onAdExpanded(aa ad);

    void onAdCollapsed(aa ad);

    void onAdDismissed(aa ad);
}
