// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// e.j = SessionListener.
package com.nativex.monetization.e;

public interface j {
    void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId);
}
