// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// ct = ReceivedBannerInterface: a() = status, i() = error code, j() = error message.
package com.smaato.soma;

import com.smaato.soma.a.a.a_2;

public interface ct {
    a_2 a();

    String i();

    String j();
}
