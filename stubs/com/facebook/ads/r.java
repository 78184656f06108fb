// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// r = InterstitialAd: a(v) = setAdListener; a() = loadAd, answered with onAdLoaded, or
// onError(NO_FILL) when the network "facebook" is set not to fill (standin.AdNetwork); b() = show
// the loaded ad (onInterstitialDisplayed, then onInterstitialDismissed when the user leaves it).
package com.facebook.ads;

import android.content.Context;

import standin.AdNetwork;

public class r implements a_2 {
    private v mListener;
    private boolean mLoaded;

    public r(Context context, String placementId) {
    }

    public void a(v listener) { mListener = listener; }

    public void a() {
        final a_2 ad = this;
        AdNetwork.later(new Runnable() {
            public void run() {
                mLoaded = AdNetwork.fills("facebook");
                if (mListener == null) return;
                if (mLoaded) mListener.onAdLoaded(ad);
                else mListener.onError(ad, h.NO_FILL);
            }
        });
    }

    public boolean b() {
        if (!mLoaded || mListener == null) return false;
        mLoaded = false;
        final a_2 ad = this;
        AdNetwork.later(new Runnable() {
            public void run() {
                mListener.onInterstitialDisplayed(ad);
                mListener.onInterstitialDismissed(ad);
            }
        });
        return true;
    }
}
