// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// ah = MoPubInterstitial, with c = its listener, e = its state, b = the loaded ad's adapter
// (b.e() invalidates it), f = whether it is destroyed and a = its loader (a.b() requests an ad,
// answered with onInterstitialLoaded, or onInterstitialFailed(NO_FILL) when the network "mopub" is
// set not to fill, standin.AdNetwork). The static e() shows the last created interstitial once it
// is ready, and dismisses it when the user leaves it.
package com.mopub.mobileads;

import android.app.Activity;

import standin.AdNetwork;

public class ah {
    private static ah sLast;

    public ai c;
    public aj e = aj.NOT_READY;
    public Adapter b;
    public boolean f;
    public final Loader a = new Loader();

    public ah(Activity activity, String adUnitId) {
        sLast = this;
    }

    public static void e() {
        final ah ad = sLast;
        if (ad == null || ad.e != aj.READY || ad.c == null) return;
        ad.e = aj.NOT_READY;
        AdNetwork.later(new Runnable() {
            public void run() {
                ad.c.onInterstitialShown(ad);
                ad.c.onInterstitialDismissed(ad);
            }
        });
    }

    public static class Adapter {
        public void e() { }
    }

    public class Loader {
        public void b() {
            AdNetwork.later(new Runnable() {
                public void run() {
                    if (f) return;
                    if (AdNetwork.fills("mopub")) {
                        b = new Adapter();
                        e = aj.READY;
                        if (c != null) c.onInterstitialLoaded(ah.this);
                    } else if (c != null) {
                        c.onInterstitialFailed(ah.this, ag.NO_FILL);
                    }
                }
            });
        }
    }
}
