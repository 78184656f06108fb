// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// d.a_2 = AdEvent.
package com.nativex.monetization.d;

public enum a_2 { FETCHED, NO_AD, ERROR, DISPLAYED, VIDEO_COMPLETED, DISMISSED }
