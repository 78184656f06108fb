// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// e.g = OnAdEventListener.
package com.nativex.monetization.e;

import com.nativex.monetization.d.a_2;

public interface g {
    void onEvent(a_2 event, com.nativex.monetization.mraid.a_2 adInfo, String message);
}
