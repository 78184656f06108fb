// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// aj = AdError, with a = its code and b = its message.
package com.amazon.device.ads;

public class aj {
    public final String a;
    public final String b;

    public aj(String code, String message) {
        a = code;
        b = message;
    }
}
