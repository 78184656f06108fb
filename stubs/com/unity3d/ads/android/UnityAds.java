// Stand-in for com.unity3d.ads.android.UnityAds (Unity Ads 1.x, not served by Maven Central).
// init fetches the campaigns (onFetchCompleted), or fails (onFetchFailed) when the network
// "unityads" is set not to fill (standin.AdNetwork); show plays a video to its end and hides it,
// telling the listener each step as Unity Ads does.
package com.unity3d.ads.android;

import android.app.Activity;

import standin.AdNetwork;

public final class UnityAds {
    private static IUnityAdsListener sListener;
    private static boolean sFetched;
    private static boolean sShowing;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        sListener = listener;
        AdNetwork.later(new Runnable() {
            public void run() {
                sFetched = AdNetwork.fills("unityads");
                if (sFetched) sListener.onFetchCompleted();
                else sListener.onFetchFailed();
            }
        });
    }

    public static void setTestMode(boolean testMode) { }

    public static void changeActivity(Activity activity) { }

    public static boolean canShow() { return sFetched && !sShowing; }

    public static boolean canShowAds() { return sFetched; }

    public static boolean show() {
        if (!canShow()) return false;
        sShowing = true;
        AdNetwork.later(new Runnable() {
            public void run() {
                sListener.onShow();
                sListener.onVideoStarted();
                sListener.onVideoCompleted("default", false);
                sShowing = false;
                sListener.onHide();
            }
        });
        return true;
    }
}
