// Stand-in for com.facebook.AccessTokenTracker (Facebook Android SDK core): told of every change of
// the current access token from construction on.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTrackers = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        synchronized (sTrackers) { sTrackers.add(this); }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (sTrackers) { sTrackers.remove(this); }
    }

    static void changed(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> trackers;
        synchronized (sTrackers) { trackers = new ArrayList<AccessTokenTracker>(sTrackers); }
        for (AccessTokenTracker tracker : trackers) tracker.onCurrentAccessTokenChanged(oldToken, newToken);
    }
}
