// Stand-in for com.apptracker.android.listener.AppModuleListener (LeadBolt AppTracker SDK, not
// served by Maven Central).
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean cached);

    void onModuleClosed(String placement);

    void onModuleClicked(String placement);

    void onModuleCached(String placement);

    void onMediaFinished(boolean viewCompleted);
}
