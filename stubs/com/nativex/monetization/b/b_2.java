// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// b.b_2 = RedeemRewardData.
package com.nativex.monetization.b;

public class b_2 {
}
