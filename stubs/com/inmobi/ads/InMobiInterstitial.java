// Stand-in for com.inmobi.ads.InMobiInterstitial (InMobi SDK 6, not served by Maven Central).
// load() answers onAdLoadSucceeded, or onAdLoadFailed (no fill) when the network "inmobi" is set
// not to fill (standin.AdNetwork); show() displays the loaded ad and dismisses it when the user
// leaves it.
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

import standin.AdNetwork;

public class InMobiInterstitial {
    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);
    }

    private final InterstitialAdListener mListener;
    private boolean mReady;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        AdNetwork.later(new Runnable() {
            public void run() {
                mReady = AdNetwork.fills("inmobi");
                if (mReady) mListener.onAdLoadSucceeded(InMobiInterstitial.this);
                else mListener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("NO_FILL"));
            }
        });
    }

    public boolean isReady() { return mReady; }

    public void show() {
        if (!mReady) return;
        mReady = false;
        AdNetwork.later(new Runnable() {
            public void run() {
                mListener.onAdDisplayed(InMobiInterstitial.this);
                mListener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
