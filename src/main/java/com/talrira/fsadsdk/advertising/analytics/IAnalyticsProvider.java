/*
 * Implemented by the anonymous tracker that AnalyticsProviderFactory.create returns.
 */
package com.talrira.fsadsdk.advertising.analytics;

/** A page-view tracker. */
public interface IAnalyticsProvider {
    void setMainEventId(String id);

    void startTracking();

    void stopTracking();

    void trackPageView(String page);
}
