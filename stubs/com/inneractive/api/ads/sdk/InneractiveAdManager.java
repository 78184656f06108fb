// Stand-in for com.inneractive.api.ads.sdk.InneractiveAdManager (Inneractive SDK, not served by
// Maven Central).
package com.inneractive.api.ads.sdk;

import android.content.Context;

public final class InneractiveAdManager {
    public static void initialize(Context context) { }

    public static void activityPaused() { }

    public static void activityResumed() { }
}
