// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// hj = string helpers; c(s) = s trimmed.
package com.amazon.device.ads;

public class hj {
    public static String c(String s) { return s == null ? null : s.trim(); }
}
