/*
 * Drives an ad object of type r and receives its callbacks through the v interface. initialise()
 * builds r from the manager's activity and the key, then passes this provider to r.a(this).
 * loadInterstitial() calls a() and show() calls b(). The load, error and dismiss callbacks then
 * report to the inherited mInterstitialManager and to the optional listener. The interstitial
 * field is shared state: any caught failure sets it to null, and only a new initialise() call
 * replaces it.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.facebook.ads.a_2;
import com.facebook.ads.h;
import com.facebook.ads.r;
import com.facebook.ads.v;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderFacebookInterstitial extends InterstitialProvider implements v
{
	/**
	 * Stays null until initialise() runs, and is set back to null by every caught error or
	 * OutOfMemoryError in loadInterstitial() and show().
	 */
	private r interstitial = null; 
	
	private String mApplicationKey;
	
	public AdProviderFacebookInterstitial(String facebookKey)
	{
		mApplicationKey = facebookKey;
	}
	
	public AdProviderFacebookInterstitial(String facebookKey, InterstitialListener lstn)
	{
		mApplicationKey = facebookKey;
		this.listener = lstn;
	}
	
	@Override
	public void initialise() {
		AdUtils.log(getName() + " - Initialising");
	
		// Uses the activity held by mInterstitialManager, so the manager must be set before this
		// runs.
		interstitial = new r(mInterstitialManager.getActivity(), mApplicationKey);
		interstitial.a(this);
	}
	
	@Override
	public void loadInterstitial() 
	{
		try
		{
			AdUtils.log(getName() + " - Loading interstitial");
			// Calling this before initialise() throws NullPointerException, and the catch reports
			// it as a failed load. After any caught failure, interstitial is null, so every later load or show also
			// lands in a catch until initialise() runs again.
			interstitial.a();
		}
        catch(Exception e){
            interstitial = null;
    		AdUtils.log(getName() + " - " + e.getMessage());
    		if (listener != null)
    		{
    			listener.onInterstitialFailed();
    		}
    		mInterstitialManager.onInterstitialViewFailed();
        }
		catch(OutOfMemoryError err){
            interstitial = null;
			AdUtils.log(getName() +" Out of memory");
		}		
	}

	@Override
	public String getName() {
		return "facebookInt";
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
			interstitial.b();
			// The listener's show event fires as soon as b() returns without throwing.
			// onInterstitialDisplayed is left empty.
			if (listener != null)
        	{
        		listener.onInterstitialShow();
        	} 
		}
		catch(Exception e){
            // A failed show clears the instance and logs only. No failure callback goes to the
            // listener or the manager.
            interstitial = null;
    		AdUtils.log(getName() + " " + e.getMessage());
        }
		catch(OutOfMemoryError err){
            interstitial = null;
			AdUtils.log(getName() +" Out of memory");
		}
	}

	
	@Override
	public void onAdClicked(a_2 arg0) {
		if (listener != null)
    	{
    		listener.onInterstitialInteract();
    	}
	}

	@Override
	public void onAdLoaded(a_2 arg0) {
		AdUtils.log("facebook - Received interstitial ad");
        // On a load, the manager is told first and the listener second.
        mInterstitialManager.onInterstitialLoaded();

		if (listener != null)
        {
        	listener.onInterstitialLoaded();
        }
	}

	@Override
	public void onError(a_2 arg0, h errorCode) {
		AdUtils.log("Facebook Interstitial failed to load with error code: " + errorCode);
		if (listener != null)
        {
        	listener.onInterstitialFailed();
        }
        // Reports the same way as the Exception branch of loadInterstitial(): listener first, then
        // manager.
        mInterstitialManager.onInterstitialViewFailed();
	}

	@Override
	public void onInterstitialDismissed(a_2 arg0) {
		if (listener != null)
        {
        	listener.onInterstitialDismiss();
        }
        // The manager counts a view as successful only when the ad is dismissed.
        mInterstitialManager.onInterstitialViewSuccess();
	}

	@Override
	public void onInterstitialDisplayed(a_2 arg0) {

	}
}
