/*
 * Keeps one shared ChartboostDelegate, created on first request, that forwards Chartboost
 * interstitial and rewarded-video callbacks to listeners held in static fields.
 * setInterstitialManager and setVideoAdListener fill those fields. The delegate reads the fields
 * at each callback, so replacing them later redirects events without building a new delegate. The
 * interstitial manager and the video listener are called directly, so they must be set before an
 * interstitial is cached, shown or fails, or a video completes or is dismissed. The interstitial
 * listener is optional.
 */
package com.talrira.fsadsdk.advertising.providers;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import com.talrira.fsadsdk.advertising.InterstitialManager;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

public class CommonChartboostDelegate {

	/**
	 * Built on the first getChartboostDelegate call and returned by every later call.
	 */
	private static ChartboostDelegate mCommonChartboostDelegate;
	/**
	 * Package-private static fields shared by every user of the single delegate.
	 */
	static InterstitialListener mInterstitialListener;
	static InterstitialManager mInterstitialManager;
	static IVideoAdListener mVideoAdListener;
	
	public static void setInterstitialManager(InterstitialManager mediationManager, InterstitialListener interstitialListener ) {
		AdUtils.log("Manager is set to "+mediationManager);
		mInterstitialManager = mediationManager;
		mInterstitialListener = interstitialListener;
	}

	public static void setVideoAdListener(IVideoAdListener adListener) {
		mVideoAdListener = adListener;
	}
	
	public static ChartboostDelegate getChartboostDelegate() {
				
		if( mCommonChartboostDelegate == null ){
			mCommonChartboostDelegate = new ChartboostDelegate() {
				
				/*
				 * Interstitials
				 */

				@Override
				public void didDisplayInterstitial(String location) {
					
					// Display, cache and load-failure events go to the manager first and then, if
					// set, to the listener.
					mInterstitialManager.onInterstitialViewSuccess();
					
					if( mInterstitialListener != null )
						mInterstitialListener.onInterstitialShow();
				}

				@Override
				public void didCacheInterstitial(String location) {
					
					mInterstitialManager.onInterstitialLoaded();
					AdUtils.log("chartboost cached");
					
					if( mInterstitialListener!= null)
						mInterstitialListener.onInterstitialLoaded();
				}

				@Override
				public void didFailToLoadInterstitial(String location, CBImpressionError error) {
					
					mInterstitialManager.onInterstitialViewFailed();
					AdUtils.log("chartboost failed");
					if( mInterstitialListener!= null)
						mInterstitialListener.onInterstitialFailed();
				}
				
				@Override
				public void didClickInterstitial(String location) {
					
					// Clicks and closes go only to the optional listener, never to the manager.
					if( mInterstitialListener != null )
						mInterstitialListener.onInterstitialInteract();
				}

				@Override
				public void didCloseInterstitial(String location) {
					
					if( mInterstitialListener != null )
						mInterstitialListener.onInterstitialDismiss();
				}
				
				/*
				 * Video ads
				 */
				
				@Override
				public void didCompleteRewardedVideo(String location, int reward) {
					
					AdUtils.log("video viewed");
					// Completion is reported whatever the reward value, a dismissal is reported as
					// a cancel, and video load failures and closes are ignored.
					mVideoAdListener.onAdViewed();
				}
				
				@Override
				public void didFailToLoadRewardedVideo(String location, CBImpressionError error) {
				}

				@Override
				public void didDismissRewardedVideo(String location) {

					AdUtils.log("video CANCELLED");
					mVideoAdListener.onAdCancelled();
				}
				
				@Override
				public void didCloseRewardedVideo(String location) {
				}
			};
		}
		
		return mCommonChartboostDelegate;
	}
}
