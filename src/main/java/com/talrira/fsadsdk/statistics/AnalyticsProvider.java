/*
 * Abstract base that each analytics backend extends; the boolean methods report the outcome
 * directly, while getChannelData answers through its IChannelListener instead of a return value.
 * The overloads that also take a JSONObject carry event values with the event or the revenue.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import org.json.JSONObject;

/** An analytics backend behind AnalyticsManager; each call returns false when it failed. */
public abstract class AnalyticsProvider {
    public abstract boolean initialize(Context context, String apiKey, String deviceID, String appID);

    public abstract void getChannelData(IChannelListener channelListener, int channelID);

    public abstract boolean trackEvent(String eventName);

    public abstract boolean trackEvent(String eventName, JSONObject eventValues);

    public abstract boolean trackLoadEvent();

    public abstract boolean trackRevenue(double amount, String currency);

    public abstract boolean trackRevenue(double amount, String currency, JSONObject eventValues);

    public abstract boolean enablePushNotifications(String senderID);

    public abstract boolean disablePushNotifications();

    public abstract boolean setUserID(String userID);

    public abstract boolean setApiKey(String apiKey);

    public abstract boolean trackAdvertiserID();
}
