/*
 * Wraps the Supersonic mediation SDK as a VideoAdProvider for rewarded video. The constructor
 * stores the activity, key and user ID, then initializes the SDK at once with this object as the
 * rewarded-video listener. SDK callbacks drive three flags: availability sets mHasCampaigns, init
 * results set mIsInitialized, and a reward sets mVideoAdCredited. playVideo checks the first two
 * before asking the SDK to show an ad. The close callback reads the credit flag to decide whether
 * to report a cancel to the inherited listener.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

/**
 * Supersonic rewarded video ads
 * 
 */
public class SupersonicVideoAds extends VideoAdProvider implements RewardedVideoListener
{
	private Supersonic mMediationAgent;
	private static final String TAG = "supersonicVid";

	private String country;

	/**
	 * The constructor overwrites this key and mUserID before initialize() reads them.
	 */
	private String mApplicationKey = "YOUR_SUPERSONIC_APP_KEY";
	private String mUserID    = "";

	private boolean mHasCampaigns    = false;
	/**
	 * Starts true, so playVideo can go ahead before any init callback arrives; only
	 * onRewardedVideoInitFail clears it.
	 */
	private boolean mIsInitialized   = true;
	private Activity mActivity       = null;
	/**
	 * Reset when a show starts and set on reward, so the close callback does not also report a
	 * rewarded ad as cancelled.
	 */
	private boolean mVideoAdCredited = false;


	public SupersonicVideoAds(Activity activity, String appKey, String userID)
	{
		this.setName(TAG);
		setProviderID(VideoAdProvider.VIDEO_AD_PROVIDER_SUPERSONIC);

		mActivity       = activity;
		mApplicationKey = appKey;
		mUserID         = userID;
		initialize();
	}


	private void initialize()
	{
		// Any exception from the SDK setup is printed and dropped, which can leave mMediationAgent
		// null; pause and resume check for that.
		try
		{
			// Instantiate Supersonic Class
			mMediationAgent = SupersonicFactory.getInstance();

			// Set the Rewarded Video Listener to get events incoming from the Rewarded Video Interface
			mMediationAgent.setRewardedVideoListener(this);

			// log callbacks from the SDK
			mMediationAgent.setLogListener(new LogListener() {

				@Override
				public void onLog(SupersonicLogger.SupersonicTag tag, String message, int logLevel) {

					// print to LogCat
					String logMessage = "SUPERSONIC: " + tag + " : " + message;
					AdUtils.log(logMessage);
				}
			});

			// Initialize the SDK
			mMediationAgent.initRewardedVideo(mActivity, mApplicationKey, mUserID);

			// Validate Integration when the application load in order to see which ad network is integrated correctly
			IntegrationHelper.validateIntegration(mActivity);
		}
		catch(Exception e) {e.printStackTrace();}
	}


	@Override
	public boolean hasCampaigns()
	{
		return mHasCampaigns;
	}


	@Override
	public boolean playVideo()
	{
		// True only means the SDK was asked to show an ad; the outcome arrives later through the
		// rewarded, show-fail and closed callbacks.
		boolean succeeded = false;

		if(mIsInitialized == false)
		{
			AdUtils.log("Supersonic : video ads not initialized!");
		}
		else if (hasCampaigns() == false)
		{
			AdUtils.log("Supersonic : No video ads available");
		}
		else
		{
			mVideoAdCredited = false;
			succeeded = true;

			// Show the ad
			mMediationAgent.showRewardedVideo();
		}

		return succeeded;
	}


	@Override
	public void pause()
	{
		if(mMediationAgent != null)
		{
			mMediationAgent.onPause(mActivity);
		}
	}


	@Override
	public void resume(Activity activity)
	{
		// The activity is replaced before onResume, so later SDK calls such as pause use the one
		// just resumed.
		mActivity = activity;
		if(mMediationAgent != null)
		{
			mMediationAgent.onResume(mActivity);
		}
	}


	@Override
	public void onRewardedVideoAdClosed()
	{
		 // Inform listener only if ad was not credited
		if(!mVideoAdCredited && mVideoAdListener != null)
		{
			// Tell listener video was cancelled
			mVideoAdListener.onAdCancelled();
		}
	}

	public void onRewardedVideoAdOpened()    {}
	public void onVideoStart(){}
	public void onVideoEnd(){}

	@Override
	public void onRewardedVideoInitFail(SupersonicError error)
	{
		mIsInitialized = false;
		AdUtils.log("Supersonic : Init fail: " + error);
	}

	@Override
	public void onRewardedVideoAdRewarded(Placement placement)
	{
		if(mVideoAdListener != null)
		{
			mVideoAdCredited = true;
			mVideoAdListener.onAdViewed();
		}
	}

	@Override
	public void onRewardedVideoShowFail(SupersonicError error)
	{
		// Tell listener ad was not available
		if(mVideoAdListener != null)
		{
			mVideoAdListener.onAdFailed();
		}
	}

	@Override
	public void onRewardedVideoInitSuccess()
	{
		mIsInitialized = true;
		AdUtils.log("Supersonic : Init Success");
	}

	@Override
	public void onVideoAvailabilityChanged(boolean available)
	{
		AdUtils.log("Supersonic : no more offers");

		// hasCampaigns returns this flag, so playVideo refuses to show while the SDK reports
		// nothing available.
		mHasCampaigns = available;
	}
}
