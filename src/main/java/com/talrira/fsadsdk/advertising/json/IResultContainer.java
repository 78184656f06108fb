package com.talrira.fsadsdk.advertising.json;

/** The parsed startup reply of the ad server. */
public interface IResultContainer {
    ApplicationInfo getApplicationInfo();

    CrossPromotionCollection getPromotions();

    SettingCollection getSettings();
}
