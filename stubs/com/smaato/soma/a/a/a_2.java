// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// a_2 = BannerStatus.
package com.smaato.soma.a.a;

public enum a_2 { SUCCESS, ERROR }
