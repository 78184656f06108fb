// Stand-in for the AppsFlyer SDK 4 (not served by Maven Central): event parameter names.
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String PARAM_1 = "af_param_1";
    public static final String PARAM_2 = "af_param_2";
}
