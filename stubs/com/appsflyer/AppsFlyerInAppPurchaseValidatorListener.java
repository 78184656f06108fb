// Stand-in for the AppsFlyer SDK 4 (not served by Maven Central): the purchase validation listener.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
