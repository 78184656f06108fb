// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// am = MoPubView.BannerAdListener.
package com.mopub.mobileads;

public interface am {
    void onBannerLoaded(MoPubView banner);

    void onBannerFailed(MoPubView banner, ag errorCode);

    void onBannerClicked(MoPubView banner);

    void onBannerExpanded(MoPubView banner);

    void onBannerCollapsed(MoPubView banner);
}
