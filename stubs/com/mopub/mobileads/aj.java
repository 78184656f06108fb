// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// aj = the interstitial's state.
package com.mopub.mobileads;

public enum aj { NOT_READY, READY }
