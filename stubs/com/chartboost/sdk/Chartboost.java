// Stand-in for com.chartboost.sdk.Chartboost (Chartboost SDK, not served by Maven Central).
// cacheInterstitial/cacheRewardedVideo cache an ad for the location, or report NO_AD_FOUND when
// the network "chartboost" is set not to fill (standin.AdNetwork); show plays a cached ad to its
// end and closes it, telling the delegate each step as Chartboost does.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

import standin.AdNetwork;

public final class Chartboost {
    private static ChartboostDelegate sDelegate = new ChartboostDelegate() { };
    private static final Set<String> sInterstitials = new HashSet<String>();
    private static final Set<String> sVideos = new HashSet<String>();
    private static boolean sAutoCache = true;

    /**
     * The app id and signature are ignored and no session starts. The lifecycle calls below have
     * empty bodies too.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) { }

    public static void setDelegate(ChartboostDelegate delegate) { sDelegate = delegate; }

    public static void setAutoCacheAds(boolean autoCache) { sAutoCache = autoCache; }

    public static void setImpressionsUseActivities(boolean useActivities) { }

    public static void onCreate(Activity activity) { }

    public static void onStart(Activity activity) { }

    public static void onResume(Activity activity) { }

    public static void onPause(Activity activity) { }

    public static void onStop(Activity activity) { }

    public static void onDestroy(Activity activity) { }

    public static void cacheInterstitial(final String location) {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (!AdNetwork.fills("chartboost")) {
                    sDelegate.didFailToLoadInterstitial(location, CBImpressionError.NO_AD_FOUND);
                    return;
                }
                sInterstitials.add(location);
                sDelegate.didCacheInterstitial(location);
            }
        });
    }

    public static void showInterstitial(final String location) {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (!sInterstitials.remove(location)) {
                    sDelegate.didFailToLoadInterstitial(location, CBImpressionError.NO_AD_FOUND);
                    return;
                }
                sDelegate.didDisplayInterstitial(location);
                sDelegate.didCloseInterstitial(location);
                if (sAutoCache) cacheInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        AdNetwork.later(new Runnable() {
            public void run() {
                // A filled video is cached without calling didCacheRewardedVideo, which the SDK
                // sends to its delegate.
                if (AdNetwork.fills("chartboost")) sVideos.add(location);
                else sDelegate.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static boolean hasRewardedVideo(String location) { return sVideos.contains(location); }

    public static void showRewardedVideo(final String location) {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (!sVideos.remove(location)) {
                    sDelegate.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND);
                    return;
                }
                sDelegate.didCompleteRewardedVideo(location, 1);
                sDelegate.didDismissRewardedVideo(location);
                sDelegate.didCloseRewardedVideo(location);
            }
        });
    }
}
