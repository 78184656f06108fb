// Stand-in for com.unity3d.ads.android.IUnityAdsListener (Unity Ads 1.x, not served by Maven
// Central).
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String rewardItemKey, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
