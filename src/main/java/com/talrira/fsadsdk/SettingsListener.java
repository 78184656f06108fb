package com.talrira.fsadsdk;

/** Told when the settings of a startup reply have been stored. */
public interface SettingsListener {
    void onSettingsRefreshed();
}
