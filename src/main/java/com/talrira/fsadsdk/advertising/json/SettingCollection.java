/*
 * Copies every key of the settings object into a Setting name/value pair at construction, in the
 * order json.keys() yields them. A null object leaves the list empty.
 */
package com.talrira.fsadsdk.advertising.json;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The key/value settings of the startup reply (its "settings" object). */
public class SettingCollection {
    private final List<Setting> mSettings = new ArrayList<Setting>();

    SettingCollection(JSONObject json) {
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                // optString gives a non-string value in its string form, so a number 1 is stored
                // as "1".
                mSettings.add(new Setting(name, json.optString(name, "")));
            }
        }
    }

    public List<Setting> getSettings() {
        // The internal list itself is returned, so callers share it with this collection.
        return mSettings;
    }

    public static class Setting {
        private final String mName;
        private final String mValue;

        public Setting(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() { return mName; }

        public String getValue() { return mValue; }
    }
}
