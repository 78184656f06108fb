package com.talrira.fsadsdk.advertising.analytics;

/** How a tracker delivers what it tracks. */
public interface ITrackingStrategy {
}
