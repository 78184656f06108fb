// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// aw = AdColonyV4VCReward; a = whether the reward was earned.
package com.jirbo.adcolony;

public class aw {
    public final boolean a;

    public aw(boolean success) { a = success; }
}
