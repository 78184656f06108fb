package com.talrira.fsadsdk.advertising.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The promotions of the startup reply, each an object with the keys type ("standard", "reward" or
 * "html"), identifier, guid, dialog_title, title, description, image, click_url,
 * target_package_name, html, reward_amount, start_count, reshow_time (hours) and placement (1-8).
 */
public class CrossPromotionCollection {
    public enum PromotionType { STANDARD, REWARD, HTML }

    private final List<CrossPromotion> mPromotions = new ArrayList<CrossPromotion>();

    CrossPromotionCollection(JSONArray json) {
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject promotion = json.optJSONObject(i);
            if (promotion != null) {
                mPromotions.add(new CrossPromotion(promotion));
            }
        }
    }

    public boolean hasPromotions() {
        return !mPromotions.isEmpty();
    }

    public List<CrossPromotion> getCrossPromotions() {
        return mPromotions;
    }

    public static class CrossPromotion {
        private final JSONObject mJson;
        private boolean mNotNow = false;

        CrossPromotion(JSONObject json) {
            mJson = json;
        }

        public PromotionType getPromotionType() {
            String type = mJson.optString("type", "");
            for (PromotionType t : PromotionType.values()) {
                if (t.name().equalsIgnoreCase(type)) return t;
            }
            return PromotionType.STANDARD;
        }

        public String getIdentifier() { return mJson.optString("identifier", ""); }

        public String getGuid() { return mJson.optString("guid", ""); }

        public String getDialogTitle() { return mJson.optString("dialog_title", ""); }

        public String getTitle() { return mJson.optString("title", ""); }

        public String getDescription() { return mJson.optString("description", ""); }

        public String getImage() { return mJson.optString("image", ""); }

        public String getClickUrl() { return mJson.optString("click_url", ""); }

        public String getTargetPackageName() { return mJson.optString("target_package_name", ""); }

        public String getHtmlString() { return mJson.optString("html", ""); }

        public int getRewardAmount() { return mJson.optInt("reward_amount", 0); }

        /** the start count from which the promotion may show; 0 when the server sent none */
        public int getStartCount() { return mJson.optInt("start_count", 0); }

        public int getReshowTime() { return mJson.optInt("reshow_time", 0); }

        public int getPromotionPlacement() { return mJson.optInt("placement", 1); }

        /** true once the user chose "not now" for this promotion in this session */
        public boolean notNow() { return mNotNow; }

        public void setNotNow() { mNotNow = true; }
    }
}
