// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads, not served by Maven
// Central as a usable jar). loadAd answers onAdLoaded, or onAdFailedToLoad(NO_FILL) when the
// network "admob" is set not to fill (standin.AdNetwork); show opens the loaded ad and, when the
// user leaves it, closes it (onAdOpened, onAdClosed).
package com.google.android.gms.ads;

import android.content.Context;

import standin.AdNetwork;

public final class InterstitialAd {
    private AdListener mListener;
    private String mAdUnitId;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) { mListener = listener; }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

    public String getAdUnitId() { return mAdUnitId; }

    public void loadAd(AdRequest request) {
        AdNetwork.later(new Runnable() {
            public void run() {
                mLoaded = AdNetwork.fills("admob");
                if (mListener == null) return;
                if (mLoaded) mListener.onAdLoaded();
                else mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        if (!mLoaded || mListener == null) return;
        mLoaded = false;
        AdNetwork.later(new Runnable() {
            public void run() {
                mListener.onAdOpened();
                mListener.onAdClosed();
            }
        });
    }
}
