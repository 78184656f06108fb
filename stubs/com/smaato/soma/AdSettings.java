// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// AdSettings, with c = the ad dimension, f = the publisher id and g = the ad space id.
package com.smaato.soma;

public class AdSettings {
    public d_2 c = d_2.DEFAULT;
    public long f;
    public long g;
}
