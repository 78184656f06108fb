// Stand-in for com.chartboost.sdk.ChartboostDelegate (Chartboost SDK, not served by Maven
// Central): the ad events, all empty by default.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) { }

    public void didFailToLoadInterstitial(String location, CBImpressionError error) { }

    public void didDisplayInterstitial(String location) { }

    public void didClickInterstitial(String location) { }

    public void didCloseInterstitial(String location) { }

    public void didCompleteRewardedVideo(String location, int reward) { }

    public void didFailToLoadRewardedVideo(String location, CBImpressionError error) { }

    public void didDismissRewardedVideo(String location) { }

    public void didCloseRewardedVideo(String location) { }
}
