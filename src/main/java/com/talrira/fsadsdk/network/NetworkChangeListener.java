package com.talrira.fsadsdk.network;

/** Called by NetworkMonitor when connectivity changes. */
public interface NetworkChangeListener {
    void onConnectivityChanged(boolean up);
}
