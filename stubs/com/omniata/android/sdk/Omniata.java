// Stand-in for com.omniata.android.sdk.Omniata (Omniata SDK, not served by Maven Central). Events
// that would go to the organisation's analyzer (https://ORG.analyzer.omniata.com/event, not
// reachable here) are recorded in the device log under the tag "Omniata" as the event URL's
// query. Channel messages come from its engager (https://ORG.engager.omniata.com/channel), which
// is not reachable from here either: a channel read is answered with an error.
package com.omniata.android.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Iterator;

public final class Omniata {
    private static String sApiKey, sUserId, sOrg;

    public static void initialize(Context context, String apiKey, String userId, String org) {
        sApiKey = apiKey;
        sUserId = userId;
        sOrg = org;
    }

    public static void setApiKey(String apiKey) { sApiKey = apiKey; }

    public static void setUserId(String userId) { sUserId = userId; }

    private static Uri.Builder url(String host, String path) {
        if (sOrg == null) throw new IllegalStateException("Omniata is not initialized");
        return Uri.parse("https://" + sOrg + "." + host + ".omniata.com/" + path).buildUpon()
                .appendQueryParameter("api_key", sApiKey).appendQueryParameter("uid", sUserId);
    }

    public static void track(String eventType) { track(eventType, new JSONObject()); }

    public static void track(String eventType, JSONObject parameters) {
        final Uri.Builder url = url("analyzer", "event").appendQueryParameter("om_event_type", eventType);
        for (Iterator<String> it = parameters.keys(); it.hasNext(); ) {
            String key = it.next();
            url.appendQueryParameter(key, parameters.optString(key));
        }
        android.util.Log.i("Omniata", url.build().getEncodedQuery());
    }

    public static void trackLoad() { track("om_load"); }

    public static void trackRevenue(double total, String currencyCode) { trackRevenue(total, currencyCode, new JSONObject()); }

    public static void trackRevenue(double total, String currencyCode, JSONObject parameters) {
        try {
            JSONObject p = new JSONObject(parameters.toString()).put("total", total).put("currency_code", currencyCode);
            track("om_revenue", p);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void enablePushNotifications(String senderId) { track("om_gcm_enable"); }

    public static void disablePushNotifications() { track("om_gcm_disable"); }

    public static void trackAdvertiserID() { track("om_advertiser_id"); }

    public static void channel(final int channelId, final OmniataChannelEngine engine) {
        final String url = url("engager", "channel").appendQueryParameter("channel_id", String.valueOf(channelId)).build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { engine.onError(channelId, new java.io.IOException("not reachable from this machine: " + url)); }
        });
    }
}
