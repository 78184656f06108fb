/*
 * Adapts Chartboost rewarded video at the "Default" location to VideoAdProvider. The constructor
 * starts the SDK, installs the shared delegate from CommonChartboostDelegate, calls start, and
 * three seconds later hands this provider's listener to the delegate and begins caching. Because
 * the delegate is shared, hasCampaigns and playVideo hand over mVideoAdListener again before each
 * check so that events reach this provider. The lifecycle methods pass the stored activity to the
 * matching Chartboost calls.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;
import android.os.CountDownTimer;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.talrira.fsadsdk.advertising.providers.CommonChartboostDelegate;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class ChartboostVideoAds extends VideoAdProvider {
	
	private final static String TAG = "chartboostVid"; 
	
	private Activity mActivity;
	private ChartboostDelegate mDelegate;
	
	int test = 0;
	
	public ChartboostVideoAds(Activity a, String appId, String appSignature) {
		
		this.mActivity = a;
		
		Chartboost.startWithAppId(a, appId, appSignature);
		Chartboost.setImpressionsUseActivities( true );
		
		Chartboost.onCreate(a);
		
		mDelegate = CommonChartboostDelegate.getChartboostDelegate();
		Chartboost.setDelegate(mDelegate);
		
		start();
		
		// Start caching
		new CountDownTimer(3000, 3000)
		{
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish()
			{
				AdUtils.log("caching now");
				
				CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
				Chartboost.cacheRewardedVideo("Default");
			}
		}.start();
	}
	
	public void start() {
	
		Chartboost.onStart(mActivity);
	}

	@Override
	public void pause() {
		
		Chartboost.onPause(mActivity);
	}

	@Override
	public void resume(Activity activity) {
	
		// The new activity goes to Chartboost first and is then stored, so later pause, stop and
		// destroy use it.
		Chartboost.onResume(activity);
		
		this.mActivity = activity;
	}
	
	public void stop() {
		
		Chartboost.onStop(mActivity);
	}
	
	
	public void destroy() {
		
		Chartboost.onDestroy(mActivity);
	}

	public String getName() {
		
		return TAG;
	}

	@Override
	public boolean hasCampaigns() {
		
		CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
		
	    if (Chartboost.hasRewardedVideo("Default"))
	        return true;
	    else {
	        
	    	// A miss starts caching, so a later call can return true once the video has loaded.
	    	Chartboost.cacheRewardedVideo("Default");
	    	
	    	return false;
	    }
	}

	@Override
	public boolean playVideo() {
		
		boolean hasVideo = false;
		
		CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
		
		if (hasCampaigns()) {
			
			Chartboost.showRewardedVideo("Default");
			hasVideo = true;
		}
		else {
			
			// hasCampaigns has already started caching on a miss, so this requests it a second
			// time.
			Chartboost.cacheRewardedVideo("Default");
		}
		
		return hasVideo;
	}

	
	
	
	
}
