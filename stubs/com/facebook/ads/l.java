// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// l = AdView, a banner view: a() = loadAd, answered with onAdLoaded, or onError(NO_FILL) when
// the network "facebook" is set not to fill (standin.AdNetwork); b() = destroy; c() = disable
// auto refresh.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

import standin.AdNetwork;

public class l extends LinearLayout implements a_2 {
    private i mListener;

    public l(Context context, String placementId, k size) {
        super(context);
    }

    public void setAdListener(i listener) { mListener = listener; }

    public void a() {
        final a_2 ad = this;
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("facebook")) mListener.onAdLoaded(ad);
                else mListener.onError(ad, h.NO_FILL);
            }
        });
    }

    public void b() { mListener = null; }

    public void c() { }
}
