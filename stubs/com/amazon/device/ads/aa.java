// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// aa = Ad.
package com.amazon.device.ads;

public interface aa {
}
