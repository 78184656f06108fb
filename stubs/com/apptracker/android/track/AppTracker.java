// Stand-in for com.apptracker.android.track.AppTracker (LeadBolt AppTracker SDK, not served by
// Maven Central). loadModuleToCache caches the placement's ad (onModuleCached), or fails
// (onModuleFailed) when the network "leadbolt" is set not to fill (standin.AdNetwork); loadModule
// shows a cached ad (onModuleLoaded) and closes it when the user leaves it (onModuleClosed).
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

import standin.AdNetwork;

public final class AppTracker {
    private static AppModuleListener sListener;
    private static final Set<String> sCached = new HashSet<String>();

    public static void setModuleListener(AppModuleListener listener) { sListener = listener; }

    public static void startSession(Context context, String appKey) { }

    public static void pause(Context context) { }

    public static void resume(Context context) { }

    public static void loadModuleToCache(Context context, final String placement) {
        AdNetwork.later(new Runnable() {
            public void run() {
                boolean fill = AdNetwork.fills("leadbolt");
                if (fill) sCached.add(placement);
                if (sListener == null) return;
                if (fill) sListener.onModuleCached(placement);
                else sListener.onModuleFailed(placement, "No ad", true);
            }
        });
    }

    public static void loadModule(Context context, final String placement) {
        AdNetwork.later(new Runnable() {
            public void run() {
                boolean cached = sCached.remove(placement);
                if (sListener == null) return;
                if (!cached) {
                    sListener.onModuleFailed(placement, "No ad", false);
                    return;
                }
                sListener.onModuleLoaded(placement);
                sListener.onModuleClosed(placement);
            }
        });
    }
}
