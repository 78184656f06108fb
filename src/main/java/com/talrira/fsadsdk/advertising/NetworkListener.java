package com.talrira.fsadsdk.advertising;

/** Tells the app when the network goes up or down. */
public interface NetworkListener {
    void onConnectivityChanged(boolean up);
}
