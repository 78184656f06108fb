// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// g = AdListenerInterface.
package com.smaato.soma;

public interface g {
    void onReceiveAd(f_2 adDownloader, ct receivedBanner);
}
