/*
 * The reply is parsed once, in the constructor, and getResultContainer hands back that same
 * container every time. The three parts are built eagerly and wrapped in an anonymous container; a
 * JSONException raised at any step swaps in EmptyJsonResultContainer instead.
 */
package com.talrira.fsadsdk.advertising.json;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the one-line reply of api/startup_request:
 * <pre>
 * {"application": {"banner_priority": "admob,facebook", "interstitial_priority": "...",
 *                  "video_priority": "...", "video_group_priorities": ["...", ...],
 *                  "provider_show_limits": {"admob": 3, ...}},
 *  "promotions": [ {see CrossPromotionCollection}, ... ],
 *  "settings": {"eula_enabled": "1", ...}}
 * </pre>
 * A reply that does not parse gives the empty result.
 */
public class JsonResponseHandler {
    private final IResultContainer mContainer;

    public JsonResponseHandler(String jsonLine) {
        IResultContainer container;
        try {
            // A null line becomes an empty string, which JSONObject rejects with a JSONException,
            // so it also ends in the empty result.
            final JSONObject root = new JSONObject(jsonLine == null ? "" : jsonLine);
            JSONObject app = root.optJSONObject("application");
            // A missing "application" object becomes an empty one, so ApplicationInfo's getters
            // give null, zero or an empty list rather than failing.
            final ApplicationInfo info = new ApplicationInfo(app == null ? new JSONObject() : app);
            // Both collections accept null, from a missing key, and then hold nothing.
            final CrossPromotionCollection promotions = new CrossPromotionCollection(root.optJSONArray("promotions"));
            final SettingCollection settings = new SettingCollection(root.optJSONObject("settings"));
            container = new IResultContainer() {
                public ApplicationInfo getApplicationInfo() { return info; }

                public CrossPromotionCollection getPromotions() { return promotions; }

                public SettingCollection getSettings() { return settings; }
            };
        } catch (JSONException e) {
            AdUtils.log("Could not parse the startup reply: " + e.getMessage());
            container = new EmptyJsonResultContainer();
        }
        mContainer = container;
    }

    public IResultContainer getResultContainer() {
        return mContainer;
    }
}
