// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the app's log listener.
package com.supersonic.mediationsdk.logger;

public interface LogListener {
    void onLog(SupersonicLogger.SupersonicTag tag, String message, int logLevel);
}
