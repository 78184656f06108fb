// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, not served by Maven Central as
// a usable jar): a banner view. loadAd answers onAdLoaded, or onAdFailedToLoad(NO_FILL) when the
// network "admob" is set not to fill (standin.AdNetwork).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdNetwork;

public class AdView extends FrameLayout {
    private AdListener mListener;
    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) { mAdSize = adSize; }

    public void setAdListener(AdListener listener) { mListener = listener; }

    public void loadAd(AdRequest request) {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("admob")) mListener.onAdLoaded();
                else mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { mListener = null; }
}
