// Stand-in for the Facebook Audience Network SDK (not served by Maven Central), under its obfuscated names:
// a_2 = Ad.
package com.facebook.ads;

public interface a_2 {
}
