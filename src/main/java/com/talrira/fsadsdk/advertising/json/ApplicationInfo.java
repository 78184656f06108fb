package com.talrira.fsadsdk.advertising.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The server's mediation settings for this app (the "application" object of the startup reply). */
public class ApplicationInfo {
    private final JSONObject mJson;

    ApplicationInfo(JSONObject json) {
        mJson = json;
    }

    private String list(String key) {
        return mJson.isNull(key) ? null : mJson.optString(key, null);
    }

    /** null when the server sent none */
    public String getBannerPriorityList() { return list("banner_priority"); }

    public String getInterstitialPriorityList() { return list("interstitial_priority"); }

    public String getVideoPriorityList() { return list("video_priority"); }

    /** The priority lists of the video groups 1, 2, ...; empty when none were sent. */
    public List<String> getVideoGroupPriorities() {
        List<String> result = new ArrayList<String>();
        JSONArray groups = mJson.optJSONArray("video_group_priorities");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            result.add(groups.optString(i, ""));
        }
        return result;
    }

    /** 0 when the server set no limit for the provider. */
    public int getProviderShowLimit(String providerName) {
        JSONObject limits = mJson.optJSONObject("provider_show_limits");
        return limits == null || providerName == null ? 0 : limits.optInt(providerName, 0);
    }
}
