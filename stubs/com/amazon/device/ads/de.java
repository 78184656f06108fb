// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// de = the SDK's registration; i() = its instance, c() = its settings.
package com.amazon.device.ads;

public class de {
    private static final de sInstance = new de();
    private final gh mSettings = new gh();

    public static de i() { return sInstance; }

    public gh c() { return mSettings; }
}
