// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// u = a setting holder; a = whether the SDK is disabled by the app.
package com.jirbo.adcolony;

public class u {
    public static boolean a;
}
