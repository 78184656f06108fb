// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// b_2 = MonetizationManager: a() = enableLogging, a(listener) = setRewardListener,
// a(activity, appId, listener) = createSession, a(activity, placement, listener) = fetchAd,
// a(placement) = isAdReady, a(activity, placement) = showReadyAd. A fetch answers FETCHED, or NO_AD
// when the network "nativex" is set not to fill (standin.AdNetwork); a shown ad plays to its end,
// is rewarded and dismissed, each step told as NativeX does.
package com.nativex.monetization;

import android.app.Activity;

import com.nativex.monetization.d.a_2;
import com.nativex.monetization.d.e;
import com.nativex.monetization.e.g;
import com.nativex.monetization.e.i;
import com.nativex.monetization.e.j;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.AdNetwork;

public final class b_2 {
    private static i sRewardListener;
    private static final Map<e, g> sReady = new HashMap<e, g>();

    public static void a() { }

    public static void a(i rewardListener) { sRewardListener = rewardListener; }

    public static void a(Activity activity, String appId, final j listener) {
        AdNetwork.later(new Runnable() {
            public void run() { listener.createSessionCompleted(true, false, UUID.randomUUID().toString()); }
        });
    }

    public static void a(Activity activity, final e placement, final g listener) {
        AdNetwork.later(new Runnable() {
            public void run() {
                boolean fill = AdNetwork.fills("nativex");
                if (fill) sReady.put(placement, listener);
                if (listener != null) listener.onEvent(fill ? a_2.FETCHED : a_2.NO_AD, new com.nativex.monetization.mraid.a_2(), "");
            }
        });
    }

    public static boolean a(e placement) { return sReady.containsKey(placement); }

    public static void a(Activity activity, e placement) {
        final g listener = sReady.remove(placement);
        if (listener == null) return;
        AdNetwork.later(new Runnable() {
            public void run() {
                com.nativex.monetization.mraid.a_2 info = new com.nativex.monetization.mraid.a_2();
                listener.onEvent(a_2.DISPLAYED, info, "");
                listener.onEvent(a_2.VIDEO_COMPLETED, info, "");
                if (sRewardListener != null) sRewardListener.onRedeem(new com.nativex.monetization.b.b_2());
                listener.onEvent(a_2.DISMISSED, info, "");
            }
        });
    }
}
