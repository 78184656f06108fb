// Stand-in for the MoPub SDK (not served by Maven Central), under its obfuscated names:
// ag = MoPubErrorCode.
package com.mopub.mobileads;

public enum ag { NO_FILL, NETWORK_INVALID_STATE }
