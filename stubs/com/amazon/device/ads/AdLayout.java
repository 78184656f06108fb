// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// AdLayout, the banner view. a(options) = loadAd, answered with onAdLoaded, or onAdFailedToLoad
// (NO_FILL) when the network "amazon" is set not to fill (standin.AdNetwork); a() = destroy;
// c.h() releases the ad controller.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdNetwork;

public class AdLayout extends FrameLayout implements aa {
    public final Controller c = new Controller();
    private aq mListener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(aq listener) { mListener = listener; }

    public boolean a(bp options) {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("amazon")) mListener.onAdLoaded(AdLayout.this, new bc());
                else mListener.onAdFailedToLoad(AdLayout.this, new aj("NO_FILL", "No ad"));
            }
        });
        return true;
    }

    public void a() { mListener = null; }

    public static class Controller {
        public void h() { }
    }
}
