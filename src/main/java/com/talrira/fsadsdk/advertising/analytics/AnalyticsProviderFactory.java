package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;
import android.util.Log;

/**
 * Makes the page-view tracker. The SDK bundles no analytics service for page views, so every
 * provider number gets the tracker that writes page views, under the tracking id and the main
 * event id, to the device log while tracking is started.
 */
public class AnalyticsProviderFactory {

    public static IAnalyticsProvider create(int provider, Activity activity, final String id, ITrackingStrategy strategy) {
        return new IAnalyticsProvider() {
            private String mMainEventId = "";
            private boolean mTracking = false;

            public void setMainEventId(String eventId) { mMainEventId = eventId == null ? "" : eventId; }

            public void startTracking() { mTracking = true; }

            public void stopTracking() { mTracking = false; }

            public void trackPageView(String page) {
                if (mTracking) Log.i("fsad-analytics", id + " " + mMainEventId + "/" + page);
            }
        };
    }
}
