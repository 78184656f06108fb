/*
 * Adapts a MoPub interstitial to the InterstitialProvider contract. initialise picks the phone or
 * tablet id, builds the ad object from the activity held by mInterstitialManager and registers
 * this class as its callback. loadInterstitial resets that object and requests a new ad, and show
 * displays it. The callback methods forward results both to the optional listener and to
 * mInterstitialManager. initialise must run before loadInterstitial or show: until then
 * interstitial is null, so load reports a failure and show only logs.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;
import android.os.Handler;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.mopub.mobileads.ag;
import com.mopub.mobileads.ah;
import com.mopub.mobileads.ai;
import com.mopub.mobileads.aj;

public class AdProviderMoPubInterstitial extends InterstitialProvider implements ai {
	
	/**
	 * Null until initialise, and set back to null after any exception or out-of-memory error in
	 * load or show; after that every loadInterstitial fails through its catch until initialise
	 * runs again.
	 */
	private ah interstitial = null;
	
	private String mopubId = null; 
	/**
	 * Copied over mopubId by initialise on the tablet branch; because mopubId itself is
	 * overwritten, a repeated initialise keeps using the tablet id.
	 */
	private String tabletId= null; 

	public AdProviderMoPubInterstitial(String mopubid, String mopubtabletid) {
		this.mopubId = mopubid;
		this.tabletId= mopubtabletid;
	}
	
	/**
	 * listener is the inherited field; the two-argument constructor leaves it unset, which is why
	 * every callback checks it for null.
	 */
	public AdProviderMoPubInterstitial(String mopubid, String mopubtabletid, 
			                           InterstitialListener listener) {
		this.mopubId = mopubid;
		this.tabletId= mopubtabletid;
		this.listener= listener;
	}
	
	@Override
	public void initialise() {

		AdUtils.log(getName() + " - Initialising");
		
		if (DeviceCapabilities.getDeviceType(mInterstitialManager.getActivity()) == "tablet") {
			AdUtils.log("Tablet detected.. Setting tablet id");
			mopubId = tabletId;
		}
		
		// Create mopub interstitial
		interstitial = new ah(mInterstitialManager.getActivity(), mopubId);
		// Without this assignment the onInterstitial callbacks below would never be invoked for
		// this ad object.
		interstitial.c = this;
	}
	
	@Override
	public void loadInterstitial() {
		try {
			AdUtils.log(getName() + " - Loading interstitial");
			
			// Reset the interstitial state and request a new ad
			interstitial.e = aj.NOT_READY;
			// Any previous object in b is released with e() and cleared before the new request is
			// made.
			if (interstitial.b != null) {
				interstitial.b.e();
				interstitial.b = null;
			}
			interstitial.f = false;
			interstitial.a.b();
		} catch (Exception e) {
			interstitial = null;
			AdUtils.log(getName() + " - " + e.getMessage());
			if(listener != null)
				listener.onInterstitialFailed();
			mInterstitialManager.onInterstitialViewFailed();
		} catch (OutOfMemoryError e) {
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
			if(listener != null)
				listener.onInterstitialFailed();
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public String getName() {
		return "mopubInt";
	}

	@Override
	public void show() {
		try {
			AdUtils.log(getName() + " - Showing interstitial");
			ah.e();
			
			// Throws when the interstitial has not been created
			interstitial.e.ordinal();
			
			// The listener hears about the show as soon as the call returns, not from
			// onInterstitialShown, which only logs.
			if(listener != null)
				listener.onInterstitialShow();

		} catch (Exception e) {
			// Unlike loadInterstitial, a failure here is only logged; neither the listener nor
			// mInterstitialManager is notified.
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
		} catch (OutOfMemoryError e) {
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

	@Override
	public void onPause() {
		// Do nothing
	}

	@Override
	public void onResume(Activity activity) {
		// Do nothing
	}

	@Override
	public void onInterstitialClicked(ah interstitial) {
		if(listener != null)
			listener.onInterstitialInteract();
	}

	@Override
	public void onInterstitialDismissed(ah interstitial) {
		
		// The Handler binds to the calling thread's Looper; dismissal and success are reported
		// 5000 ms after the dismiss callback.
		Handler mhandler = new Handler();
		mhandler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  AdUtils.log("MoPub onInterstitialDismissed");
						  
						  if(listener != null)
							  listener.onInterstitialDismiss();
						  
						  mInterstitialManager.onInterstitialViewSuccess();
					   }
					}, 5000);


	}

	@Override
	public void onInterstitialFailed(ah interstitial,
			ag errorCode) {
		 AdUtils.log("mopub Interstitial failed to load with error code: " + errorCode.name());
		 
		 if(listener != null)
			 listener.onInterstitialFailed();
		 
		 // Same reporting pair as the catch blocks in loadInterstitial, so both failure routes
		 // look alike to the manager.
		 mInterstitialManager.onInterstitialViewFailed();
	}

	@Override
	public void onInterstitialLoaded(ah interstitial) {
		AdUtils.log("mopub - Received interstitial ad");
		// The manager is told before the listener; the Smaato provider uses the opposite order.
		mInterstitialManager.onInterstitialLoaded();
		
		if(listener != null)
			listener.onInterstitialLoaded();
	}

	@Override
	public void onInterstitialShown(ah interstitial) {
		AdUtils.log("mopub - interstitial shown");
	}
	
}
