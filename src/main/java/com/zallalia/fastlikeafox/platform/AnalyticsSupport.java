/*
 * Declares the analytics calls the game makes: screen entries, plain or counted events, timings,
 * and an on/off switch.
 */
package com.zallalia.fastlikeafox.platform;

public interface AnalyticsSupport {
    void enterScreen(String name);
    void reportEvent(String category, String action);
    void reportEvent(String category, String action, long count);
    void reportTiming(String category, String action, long timeMillis);
    void setEnabled(boolean enabled);
}
