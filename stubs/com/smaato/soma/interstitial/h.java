// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// h = the routine that shows an interstitial: b() shows the loaded ad (onWillShow) and closes it
// when the user leaves it (onWillClose).
package com.smaato.soma.interstitial;

import standin.AdNetwork;

public class h {
    private final d_2 mInterstitial;

    public h(d_2 interstitial) { mInterstitial = interstitial; }

    public void b() {
        if (mInterstitial == null || !mInterstitial.mReady || d_2.b == null) return;
        mInterstitial.mReady = false;
        AdNetwork.later(new Runnable() {
            public void run() {
                d_2.b.onWillShow();
                d_2.b.onWillClose();
            }
        });
    }
}
