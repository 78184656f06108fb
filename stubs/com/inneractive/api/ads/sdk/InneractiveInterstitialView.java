// Stand-in for com.inneractive.api.ads.sdk.InneractiveInterstitialView (Inneractive SDK, not
// served by Maven Central). loadAd answers inneractiveInterstitialLoaded, or
// inneractiveInterstitialFailed (NO_FILL) when the network "inneractive" is set not to fill
// (standin.AdNetwork); showAd shows the loaded ad and dismisses it when the user leaves it.
package com.inneractive.api.ads.sdk;

import android.content.Context;

import standin.AdNetwork;

/**
 * In this stub the app id is ignored and showAd draws nothing: it reports shown and then dismissed
 * back to back in one AdNetwork.later task, with no click or video-completed call, unlike the
 * Inneractive SDK, which displays the ad.
 */
public class InneractiveInterstitialView {
    public interface InneractiveInterstitialAdListener {
        void inneractiveInterstitialLoaded(InneractiveInterstitialView view);

        void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView view);

        void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errorCode);

        void inneractiveInterstitialShown(InneractiveInterstitialView view);

        void inneractiveInterstitialClicked(InneractiveInterstitialView view);

        void inneractiveInterstitialDismissed(InneractiveInterstitialView view);

        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view);

        void inneractiveInternalBrowserDismissed(InneractiveAdView view);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView view);
    }

    private InneractiveInterstitialAdListener mListener;
    private boolean mLoaded;

    public InneractiveInterstitialView(Context context, String appId) {
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) { mListener = listener; }

    public void loadAd() {
        AdNetwork.later(new Runnable() {
            public void run() {
                mLoaded = AdNetwork.fills("inneractive");
                if (mListener == null) return;
                if (mLoaded) mListener.inneractiveInterstitialLoaded(InneractiveInterstitialView.this);
                else mListener.inneractiveInterstitialFailed(InneractiveInterstitialView.this, InneractiveErrorCode.NO_FILL);
            }
        });
    }

    public boolean showAd() {
        if (!mLoaded || mListener == null) return false;
        mLoaded = false;
        AdNetwork.later(new Runnable() {
            public void run() {
                mListener.inneractiveInterstitialShown(InneractiveInterstitialView.this);
                mListener.inneractiveInterstitialDismissed(InneractiveInterstitialView.this);
            }
        });
        return true;
    }
}
