/*
 * Wraps Millennial Media's MMInterstitial and receives its events as a RequestListener.
 * initialise() builds the interstitial from the manager's activity, sets the placement ID, this
 * listener and a fresh MMRequest. loadInterstitial() calls fetch() and show() calls display(). The
 * request callbacks report loads and failures to the inherited mInterstitialManager and the
 * optional listener. The overlay callbacks report show, dismiss and tap.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class AdProviderMillennialInterstitial extends InterstitialProvider implements RequestListener
{
	/**
	 * Null until initialise() runs. Failures in show() set it back to null, but failures in
	 * loadInterstitial() leave it unchanged.
	 */
	private MMInterstitial interstitial = null; 
	
	private String millennialId = null;
	
	public AdProviderMillennialInterstitial(String millennialId)
	{
		this.millennialId = millennialId;
	}
	
	public AdProviderMillennialInterstitial(String millennialId, InterstitialListener listener)
	{
		this.millennialId = millennialId;
		this.listener = listener;
	}
	
	@Override
	public void initialise() {
		AdUtils.log(getName() + " - Initialising");

		interstitial = new MMInterstitial(mInterstitialManager.getActivity());
		interstitial.setApid(millennialId);
		interstitial.setListener(this);
		MMRequest request = new MMRequest();
		// One default MMRequest is attached here and reused by every fetch().
		interstitial.setMMRequest(request);
	}

	@Override
	public void loadInterstitial() 
	{
		try
		{
			AdUtils.log(getName() + " - Loading interstitial");
			interstitial.fetch();
		}
		catch(Exception e){
			// A load failure reaches the manager only. The instance is kept, so a retry fetches
			// with the same object.
			AdUtils.log(getName() + " - " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public String getName() {
		return "millennialInt";
	}

	@Override
	public void onPause() {	
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void show() 
	{
		try{
			AdUtils.log(getName() + " - Showing interstitial");
			interstitial.display();
			if (listener != null)
        	{
        		// MMAdOverlayLaunched also calls onInterstitialShow when the overlay opens.
        		listener.onInterstitialShow();
        	} 
		}
		catch(Exception e){
            // A failed show clears the instance and logs only. Neither the manager nor the
            // listener is called.
            interstitial = null;
    		AdUtils.log(getName() + " " + e.getMessage());
        }
		catch(OutOfMemoryError err){
            interstitial = null;
			AdUtils.log(getName() +" Out of memory");
		}
	}


	@Override
	public void MMAdOverlayClosed(MMAd arg0) {
		if (listener != null)
        {
        	listener.onInterstitialDismiss();
        }
        // Closing the overlay is what the manager counts as a successful view.
        mInterstitialManager.onInterstitialViewSuccess();
	}


	@Override
	public void MMAdOverlayLaunched(MMAd arg0) {
		if (listener != null)
        {
        	listener.onInterstitialShow();
        }
	}


	@Override
	public void MMAdRequestIsCaching(MMAd arg0) {
	}

	@Override
	public void onSingleTap(MMAd arg0) {
		if (listener != null)
        {
        	listener.onInterstitialInteract();
        }
	}

	@Override
	public void requestCompleted(MMAd arg0) {
		AdUtils.log(getName() + " - Received interstitial ad");
		// On a load, the manager is told first and the listener second.
		mInterstitialManager.onInterstitialLoaded();

		if (listener != null)
        {
        	listener.onInterstitialLoaded();
        }
	}

	@Override
	public void requestFailed(MMAd arg0, MMException e) {
		// error code 17 is handled as a successful load
		if(17 == e.getCode()) {
			requestCompleted(arg0);
		} else {
			// Any code other than 17 logs the message rather than the code, then reports failure
			// to the listener first and the manager second.
			AdUtils.log("millennial Interstitial failed to load with error code: " + e.getMessage());
			if (listener != null)
			{
				listener.onInterstitialFailed();
			}
			mInterstitialManager.onInterstitialViewFailed();
		}
	}
}
