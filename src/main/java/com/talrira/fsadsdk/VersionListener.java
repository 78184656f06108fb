package com.talrira.fsadsdk;

/** Told when the server's minimum or latest version is above the running one. */
public interface VersionListener {
    void onVersionExpired(int currentVersion, int minimumVersion);

    void onNewVersionAvailable(int currentVersion, int latestVersion);
}
