// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// BannerView. a(listener) = addAdListener; d() = asyncLoadNewBanner, answered to every listener
// with a banner of status SUCCESS, or ERROR (no fill) when the network "smaato" is set not to fill
// (standin.AdNetwork).
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

import standin.AdNetwork;

public class BannerView extends am implements f_2 {
    private final AdSettings mSettings = new AdSettings();
    private final List<g> mListeners = new ArrayList<g>();
    private final Handler mAnimatorHandler = new Handler(Looper.getMainLooper());

    public BannerView(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() { return mSettings; }

    public void setScalingEnabled(boolean enabled) { }

    public void setAutoReloadEnabled(boolean enabled) { }

    public void setBannerStateListener(r listener) { }

    public Handler getBannerAnimatorHandler() { return mAnimatorHandler; }

    public void a(g listener) { mListeners.add(listener); }

    public void d() {
        AdNetwork.later(new Runnable() {
            public void run() {
                final boolean fill = AdNetwork.fills("smaato");
                ct banner = new ct() {
                    public a_2 a() { return fill ? a_2.SUCCESS : a_2.ERROR; }

                    public String i() { return fill ? "" : "NO_AD_AVAILABLE"; }

                    public String j() { return fill ? "" : "No ad available"; }
                };
                for (g listener : new ArrayList<g>(mListeners)) listener.onReceiveAd(BannerView.this, banner);
            }
        });
    }
}
