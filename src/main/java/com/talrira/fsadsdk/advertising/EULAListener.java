package com.talrira.fsadsdk.advertising;

/** The app's answer to the EULA window. */
public interface EULAListener {
    void onEULAAccepted();

    void onEULACanceled();
}
