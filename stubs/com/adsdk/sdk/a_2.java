// Stand-in for the MobFox SDK (not served by Maven Central), under its obfuscated names:
// a_2 = Ad.
package com.adsdk.sdk;

public class a_2 {
}
