/*
 * Adapts NativeX video ads for the Main_Menu_Screen placement to VideoAdProvider. The constructor
 * builds a session listener, a reward listener and an ad event listener, registers the reward
 * listener and then opens a session. A successful session sets mInitialized and requests the first
 * ad, and the event listener maps ad events onto mVideoAdListener and requests the next ad after a
 * completed video. hasCampaigns requests an ad when none is ready, and playVideo shows one only
 * when hasCampaigns is true.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.nativex.monetization.b_2;
import com.nativex.monetization.d.a_2;
import com.nativex.monetization.d.e;
import com.nativex.monetization.e.g;
import com.nativex.monetization.e.i;
import com.nativex.monetization.e.j;

import java.util.concurrent.Semaphore;

public class NativeXVideoAds extends VideoAdProvider {
	
	private final static int LOAD_TIMEOUT_MS = 10000;
	
	private static String TAG = "nativexVid";
	private i mRewardListener;
	private j mSessionListener;
	private Semaphore mLoadSemaphore;
	g mAdEventListener; 
	/**
	 * Stays false until a session succeeds; while false, hasCampaigns returns false without
	 * requesting an ad.
	 */
	boolean mInitialized = false;
	Activity mActivity;
	
	public NativeXVideoAds(Activity a, final String appId)
	{
		this.mActivity = a;
		
		// Create session listener
	    mSessionListener = new j() 
	    {
	    	@Override
	        public void createSessionCompleted(boolean success, boolean flag, String message) {
	    		
	    		if (success) { 
	            	
	    			mInitialized = true;
	    			
	    			// Request an ad for the main menu placement
	    			b_2.a(mActivity, e.Main_Menu_Screen, mAdEventListener);
	            }
	            else
	            	mInitialized = false;
	        }
	    };
	    
	    // Create reward listener
	    mRewardListener = new i()
	    {
	    	@Override
	    	public void onRedeem(com.nativex.monetization.b.b_2 reward)
	    	{
	    	}
	    };
		
	    b_2.a();
	    
	    // Setup ad event listener
	    mAdEventListener = new g() {
	    	
			@Override
			public void onEvent(a_2 nativeXAdEvent, com.nativex.monetization.mraid.a_2 arg1, String arg2) {
				
				switch (nativeXAdEvent) {
				
					case VIDEO_COMPLETED:
						
						// The ad is requested again right after completion, so the placement is
						// refilled for the next call.
						mVideoAdListener.onAdViewed();
						
						// Request the next ad for the main menu placement
		    			b_2.a(mActivity, e.Main_Menu_Screen, mAdEventListener);
						
						break;
						
					case ERROR:
						
						// ERROR and NO_AD both report a failure; other unlisted events fall to the
						// default and are ignored.
						mVideoAdListener.onAdFailed();
						
						break;
						
					case NO_AD:
						
						mVideoAdListener.onAdFailed();
						
						break;
						
					case DISMISSED:
						
						mVideoAdListener.onAdCancelled();
						
						break;
						
					default:
						
						break;
				}
			}
		};
	    
	    // Listen for rewards
	    b_2.a(mRewardListener);
	    
	    // Initialise a session
	    b_2.a(a, appId, mSessionListener);
	}
	
	@Override
	public void pause() {
	
	}

	@Override
	public void resume(Activity activity) {
		
		// The callbacks and hasCampaigns read mActivity when they run, so later ad requests use
		// this activity.
		this.mActivity = activity;
		
	}

	@Override
	public String getName() {
		
		return TAG;
	}

	@Override
	public boolean hasCampaigns() {
	
		boolean hasVideo = false;
		
		if (mInitialized) {
			
			if (b_2.a(e.Main_Menu_Screen))
				hasVideo = true;
			else
				b_2.a(mActivity, e.Main_Menu_Screen, mAdEventListener);			
		}
		
		return hasVideo;
	}

	@Override
	public boolean playVideo() {
		
		
		
		if (hasCampaigns()) {
			
			
			// Shown with the activity stored most recently by the constructor or resume.
			b_2.a(mActivity, e.Main_Menu_Screen);

			return true;
			
		} else
			return false;
		
	}

}
