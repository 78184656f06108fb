/*
 * Connects LeadBolt's AppTracker to the InterstitialProvider contract using the "inapp" placement.
 * initialise() builds an AppModuleListener, registers it, and starts a session with the
 * application context and key. loadInterstitial() then caches the "inapp" module and show() loads
 * it into the stored activity. The listener turns module events into manager and mListener calls.
 * Pause and resume go to AppTracker using the current activity.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderLeadBoltInterstitial extends InterstitialProvider {

	private String mProviderName = "leadboltInt";
	
	Activity mActivity;
	private String mApplicationKey;
	/**
	 * This class's own listener, separate from the inherited listener field; the module callbacks
	 * use only this one.
	 */
	InterstitialListener mListener;
	
	private AppModuleListener mLeadBoltListener;
	
	public AdProviderLeadBoltInterstitial(Activity activity, String applicationKey, InterstitialListener listener) {
		mActivity = activity;
		mApplicationKey = applicationKey;
		mListener = listener;
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void loadInterstitial() {
		// Caches the same "inapp" placement that show() later loads.
		AppTracker.loadModuleToCache(mActivity, "inapp");
	}

	@Override
	public void initialise() {
		mLeadBoltListener = new AppModuleListener() {
			@Override
	        public void onModuleCached(String location) 
	        {
				AdUtils.log("leadbolt: cached");
				
				// onModuleCached, not onModuleLoaded, is the load signal passed on to the manager
				// and listener.
				mInterstitialManager.onInterstitialLoaded();
				if (mListener != null)
		        {
		        	mListener.onInterstitialLoaded();
		        }
	        }

			@Override
			public void onMediaFinished(boolean arg0) {
				AdUtils.log("leadbolt: finished");
			}

			@Override
			public void onModuleClicked(String arg0) 
			{
				AdUtils.log("leadbolt: clicked");
				
				if (mListener != null)
		        {
		        	mListener.onInterstitialInteract();
		        }
			}

			@Override
			public void onModuleClosed(String arg0) 
			{
				AdUtils.log("leadbolt: closed");
				
				// Closing is the only event that reports success to the manager. It is also the
				// only place the listener gets onInterstitialShow, which is followed at once by
				// onInterstitialDismiss.
				mInterstitialManager.onInterstitialViewSuccess();
				if (mListener != null)
		        {
		        	mListener.onInterstitialShow();
		        }
				if (mListener != null)
		        {
		        	mListener.onInterstitialDismiss();
		        }
			}

			@Override
			public void onModuleFailed(String arg0, String arg1, boolean arg2) 
			{
				AdUtils.log("leadbolt: failed");
				
				mInterstitialManager.onInterstitialViewFailed();
				if (mListener != null)
		        {
		        	mListener.onInterstitialFailed();
		        }
			}

			@Override
			public void onModuleLoaded(String arg0) {
				// Only logs; the manager and listener are not told.
				AdUtils.log("leadbolt: loaded");		
			}
		};
		
		AppTracker.setModuleListener(mLeadBoltListener);
		// The session uses the application context, while caching, showing, pause and resume use
		// the stored activity.
		AppTracker.startSession(mActivity.getApplicationContext(), mApplicationKey);
	}

	@Override
	public void show() {
		AppTracker.loadModule(mActivity, "inapp");
	}

	@Override
	public void onPause() {
		AppTracker.pause(mActivity);
	}

	@Override
	public void onResume(Activity activity) {
		// Later show() and onPause() calls use this new activity.
		mActivity = activity;		
		AppTracker.resume(mActivity);
	}	
}
