// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// e.i = RewardListener.
package com.nativex.monetization.e;

import com.nativex.monetization.b.b_2;

public interface i {
    void onRedeem(b_2 rewardData);
}
