// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// bp = AdTargetingOptions.
package com.amazon.device.ads;

public class bp {
}
