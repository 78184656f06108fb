// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the integration check, which logs the
// activity it checks.
package com.supersonic.mediationsdk.integration;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.INTERNAL,
                "Integration check for " + activity.getClass().getName(), 1);
    }
}
