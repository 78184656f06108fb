// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// mraid.a_2 = AdInfo.
package com.nativex.monetization.mraid;

public class a_2 {
}
