// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the SDK's logger.
package com.supersonic.mediationsdk.logger;

public class SupersonicLoggerManager {
    private static final SupersonicLogger sLogger = new SupersonicLogger();

    public static SupersonicLogger getLogger() { return sLogger; }

    public static void setLogListener(LogListener listener) { sLogger.mListener = listener; }
}
