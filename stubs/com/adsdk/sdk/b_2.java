// Stand-in for the MobFox SDK (not served by Maven Central), under its obfuscated names:
// b_2 = AdListener.
package com.adsdk.sdk;

public interface b_2 {
    void adClicked();

    void adClosed(a_2 ad, boolean completed);

    void adLoadSucceeded(a_2 ad);

    void adShown(a_2 ad, boolean succeeded);

    void noAdFound();
}
