// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): an ad (banner view or interstitial).
package com.millennialmedia.android;

public interface MMAd {
}
