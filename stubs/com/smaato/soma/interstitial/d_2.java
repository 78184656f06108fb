// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// d_2 = Interstitial, with the static b = its listener; d() = asyncLoadNewBanner, answered with
// onReadyToShow, or onFailedToLoadAd when the network "smaato" is set not to fill
// (standin.AdNetwork).
package com.smaato.soma.interstitial;

import android.content.Context;

import com.smaato.soma.AdSettings;

import standin.AdNetwork;

public class d_2 {
    public static x b;
    private final AdSettings mSettings = new AdSettings();
    boolean mReady;

    public d_2(Context context) {
    }

    public AdSettings getAdSettings() { return mSettings; }

    public void d() {
        AdNetwork.later(new Runnable() {
            public void run() {
                mReady = AdNetwork.fills("smaato");
                if (b == null) return;
                if (mReady) b.onReadyToShow();
                else b.onFailedToLoadAd();
            }
        });
    }
}
