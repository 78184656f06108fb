// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// r = BannerStateListener.
package com.smaato.soma;

public interface r {
    void onWillOpenLandingPage(am banner);

    void onWillCloseLandingPage(am banner);
}
