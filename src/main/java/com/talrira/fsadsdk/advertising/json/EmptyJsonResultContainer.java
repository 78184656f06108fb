package com.talrira.fsadsdk.advertising.json;

import org.json.JSONObject;

/** Stands for a startup request the server did not answer with 200: no priorities, promotions or settings. */
public class EmptyJsonResultContainer implements IResultContainer {
    private final ApplicationInfo mInfo = new ApplicationInfo(new JSONObject());
    private final CrossPromotionCollection mPromotions = new CrossPromotionCollection(null);
    private final SettingCollection mSettings = new SettingCollection(null);

    public ApplicationInfo getApplicationInfo() { return mInfo; }

    public CrossPromotionCollection getPromotions() { return mPromotions; }

    public SettingCollection getSettings() { return mSettings; }
}
