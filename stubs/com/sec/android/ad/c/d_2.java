// Stand-in for the Samsung AdHub SDK (not served by Maven Central), under its obfuscated names:
// d_2 = AdSize.
package com.sec.android.ad.c;

public enum d_2 { BANNER_320x50 }
