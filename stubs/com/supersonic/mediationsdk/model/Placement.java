// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): a reward placement.
package com.supersonic.mediationsdk.model;

public class Placement {
    private final String mName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String name, String rewardName, int rewardAmount) {
        mName = name;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String toString() { return mName + ": " + mRewardAmount + " " + mRewardName; }
}
