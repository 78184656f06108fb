// Stand-in for the Amazon Mobile Ads SDK (not served by Maven Central), under its obfuscated names:
// gt = the debug properties; a() = its instance, c(name, value) sets one.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class gt {
    private static final gt sInstance = new gt();
    final Map<String, Object> mProperties = new HashMap<String, Object>();

    public static gt a() { return sInstance; }

    public void c(String name, boolean value) { mProperties.put(name, value); }
}
