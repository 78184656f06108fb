// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// v = the delayed check after configuration: it tells the zones' availability again.
package com.jirbo.adcolony;

public class v implements Runnable {
    public void run() { ax.c.notifyAvailability(); }
}
