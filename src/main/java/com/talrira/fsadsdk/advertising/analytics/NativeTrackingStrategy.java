package com.talrira.fsadsdk.advertising.analytics;

/** Delivery on the device itself (the default). */
public class NativeTrackingStrategy implements ITrackingStrategy {
}
