// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// aa = AdColonyAdAvailabilityListener.
package com.jirbo.adcolony;

public interface aa {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
