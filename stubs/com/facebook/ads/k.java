// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// k = AdSize (banner heights in dp).
package com.facebook.ads;

public class k {
    public static final k BANNER_HEIGHT_50 = new k(50);
    public static final k BANNER_HEIGHT_90 = new k(90);

    final int height;

    private k(int height) { this.height = height; }
}
