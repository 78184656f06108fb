// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// at = the event of an ad that could not be shown: the reward listeners hear of a failed reward.
package com.jirbo.adcolony;

public class at {
    public at(as ad, ax.Controller controller) {
        controller.reward(false);
    }
}
