package com.talrira.fsadsdk.advertising;

/** Told once the SDK has started up. */
public interface IFSAdSdkListener {
    void onFSAdSdkInitialized();
}
