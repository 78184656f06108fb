// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// au = the event of an ad that starts; it is only logged.
package com.jirbo.adcolony;

public class au {
    public au(as ad, ax.Controller controller) {
        cu.c.b("Ad started in zone " + ad.mZoneId);
    }
}
