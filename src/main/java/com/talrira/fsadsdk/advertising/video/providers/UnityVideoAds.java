/*
 * Adapts Unity Ads to VideoAdProvider. The constructor initialises the SDK with the game id, this
 * class as its listener and test mode switched on. hasCampaigns and playVideo gate on the SDK's
 * readiness checks, and the listener callbacks report failure, cancellation and completed views to
 * mVideoAdListener.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityVideoAds extends VideoAdProvider implements IUnityAdsListener {

	private Activity mActivity;
	
	public UnityVideoAds(Activity a, String gameId) 
	{
		this.mActivity = a;
		
		UnityAds.init(mActivity, gameId, this);
		UnityAds.setTestMode(true);
	}
	
	public void pause()
	{
	
	}

	public void resume(Activity activity)
	{
		// The SDK is pointed at the new activity so later shows use it.
		this.mActivity = activity;
		
		// Reset the activity
		UnityAds.changeActivity(mActivity);
	}

	public String getName() 
	{
		return "unityadsVid";
	}

	public boolean hasCampaigns() 
	{
		boolean hasAds = true;
		
		// Both checks must pass; either one failing gives false.
		if (!UnityAds.canShow())
			hasAds = false;
		
		else if (!UnityAds.canShowAds())
			hasAds = false;
		
		return hasAds;
	}

	public boolean playVideo() 
	{
		boolean hasVideo = false;
		
		if (!hasCampaigns())
			hasVideo = false;
		else
		{
			UnityAds.show();
			
			hasVideo = true;
		}
	
		return hasVideo;
	}
	
	// Unity ad listener
	
	@Override
	public void onFetchCompleted() 
	{
		
	}

	@Override
	public void onFetchFailed() 
	{
		mVideoAdListener.onAdFailed();
	}

	@Override
	public void onHide() 
	{
		// Called on every hide, whether or not the video completed.
		mVideoAdListener.onAdCancelled();
	}

	@Override
	public void onShow() 
	{
		
	}

	@Override
	public void onVideoCompleted(String arg0, boolean skipped) 
	{
		// A skipped video reports nothing from this callback.
		if (!skipped)
			mVideoAdListener.onAdViewed();
	}

	@Override
	public void onVideoStarted() 
	{
		
	}

}
