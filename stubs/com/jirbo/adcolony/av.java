// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// av = AdColonyV4VCListener.
package com.jirbo.adcolony;

public interface av {
    void onAdColonyV4VCReward(aw reward);
}
