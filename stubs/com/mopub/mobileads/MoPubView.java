// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// MoPubView, a banner view. b() = loadAd, answered with onBannerLoaded, or onBannerFailed(NO_FILL)
// when the network "mopub" is set not to fill (standin.AdNetwork); c() = destroy.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdNetwork;

public class MoPubView extends FrameLayout {
    private am mListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { }

    public void setBannerAdListener(am listener) { mListener = listener; }

    public void setAutorefreshEnabled(boolean enabled) { }

    public void b() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("mopub")) mListener.onBannerLoaded(MoPubView.this);
                else mListener.onBannerFailed(MoPubView.this, ag.NO_FILL);
            }
        });
    }

    public void c() { mListener = null; }
}
