// Stand-in for the AppsFlyer SDK 4 (not served by Maven Central): event names.
package com.appsflyer;

public class AFInAppEventType {
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public static final String SHARE = "af_share";
}
