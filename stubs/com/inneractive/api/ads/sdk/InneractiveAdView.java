// Stand-in for com.inneractive.api.ads.sdk.InneractiveAdView (Inneractive SDK, not served by Maven
// Central): a banner view. loadAd answers inneractiveBannerLoaded, or inneractiveBannerFailed
// (NO_FILL) when the network "inneractive" is set not to fill (standin.AdNetwork).
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdNetwork;

/**
 * In this stub the app id, ad type, mediation name and refresh interval are ignored, and a banner
 * loads only when loadAd is called, unlike the Inneractive SDK, which requests ads for the app id.
 */
public class InneractiveAdView extends FrameLayout {
    public enum AdType { Banner }

    public interface InneractiveBannerAdListener {
        void inneractiveBannerLoaded(InneractiveAdView view);

        void inneractiveDefaultBannerLoaded(InneractiveAdView view);

        void inneractiveBannerFailed(InneractiveAdView view, InneractiveErrorCode errorCode);

        void inneractiveBannerClicked(InneractiveAdView view);

        void inneractiveBannerExpanded(InneractiveAdView view);

        void inneractiveBannerResized(InneractiveAdView view);

        void inneractiveBannerCollapsed(InneractiveAdView view);

        void inneractiveInternalBrowserDismissed(InneractiveAdView view);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView view);
    }

    private InneractiveBannerAdListener mListener;

    public InneractiveAdView(Context context, String appId, AdType adType) {
        super(context);
    }

    public void setMediationName(InneractiveMediationName name) { }

    public void setRefreshInterval(int seconds) { }

    public void setBannerAdListener(InneractiveBannerAdListener listener) { mListener = listener; }

    public void loadAd() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("inneractive")) mListener.inneractiveBannerLoaded(InneractiveAdView.this);
                else mListener.inneractiveBannerFailed(InneractiveAdView.this, InneractiveErrorCode.NO_FILL);
            }
        });
    }
}
