// Stand-in for the Samsung AdHub SDK (not served by Maven Central), under its obfuscated names:
// n = AdNotificationListener.
package com.sec.android.ad;

public interface n {
    void onAdReceived(AdHubView view);

    void onAdFailed(AdHubView view, Exception e);
}
