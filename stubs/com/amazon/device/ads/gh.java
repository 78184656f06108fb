// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// gh = the registration settings; a = the application key.
package com.amazon.device.ads;

public class gh {
    public String a;
}
