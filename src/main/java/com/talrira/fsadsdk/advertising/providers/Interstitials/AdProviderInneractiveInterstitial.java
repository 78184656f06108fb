/*
 * Bridges Inneractive's interstitial view to the InterstitialProvider contract. The constructor
 * initialises the SDK with the given activity. initialise() then builds the view for the stored
 * activity and app ID and registers this provider as its listener. loadInterstitial() and show()
 * call that view directly, so initialise() must run first. Callbacks report to the inherited
 * mInterstitialManager and to this class's own mListener. Here the manager records a successful
 * view when the ad is shown, not when it is dismissed.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;

public class AdProviderInneractiveInterstitial extends InterstitialProvider implements InneractiveInterstitialView.InneractiveInterstitialAdListener 
{
	private String mProviderName = "inneractiveInt";
	
	private Activity mActivity;
	private String mApplicationID;
	private InneractiveInterstitialView mInterstitial;
	
	/**
	 * Kept separately from the inherited listener field; every callback in this class uses only
	 * this one.
	 */
	private InterstitialListener mListener;

	public AdProviderInneractiveInterstitial(Activity activity, String applicationID, InterstitialListener listener) {
		mActivity = activity;
		mListener = listener;
		mApplicationID = applicationID;

		// Runs once per provider, at construction, before any view exists.
		InneractiveAdManager.initialize(mActivity);
	}
	
	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void inneractiveAdWillOpenExternalApp(InneractiveAdView view) {
		
	}

	@Override
	public void inneractiveDefaultInterstitialLoaded(InneractiveInterstitialView view) {
		// A default interstitial is reported exactly like a normal load: listener first, then
		// manager.
		if (mListener != null)
        {
        	mListener.onInterstitialLoaded();
        }
		mInterstitialManager.onInterstitialLoaded();
	}

	@Override
	public void inneractiveInternalBrowserDismissed(InneractiveAdView view) {
		
	}

	@Override
	public void inneractiveInterstitialClicked(InneractiveInterstitialView view) {
		if (mListener != null)
        {
        	mListener.onInterstitialInteract();
        }		
	}

	@Override
	public void inneractiveInterstitialDismissed(InneractiveInterstitialView view) {
		if (mListener != null)
        {
        	mListener.onInterstitialDismiss();
        }
	}

	@Override
	public void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errorCode) {
		// On failure the manager is told first, then the listener.
		mInterstitialManager.onInterstitialViewFailed();
		if (mListener != null)
        {
        	mListener.onInterstitialFailed();
        }
	}

	@Override
	public void inneractiveInterstitialLoaded(InneractiveInterstitialView view) {
		if (mListener != null)
        {
        	mListener.onInterstitialLoaded();
        }
		
		mInterstitialManager.onInterstitialLoaded();
	}

	@Override
	public void inneractiveInterstitialShown(InneractiveInterstitialView view) {
		// The manager counts the view as successful at display time, so dismissal reaches only
		// mListener.
		mInterstitialManager.onInterstitialViewSuccess();
		if (mListener != null)
        {
        	mListener.onInterstitialShow();
        }
	}

	@Override
	public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view) {
	}

	@Override
	public void loadInterstitial() {
		// mInterstitial is null until initialise() runs.
		mInterstitial.loadAd();
	}

	@Override
	public void initialise() {
		// The view is bound to the activity stored at this moment; a later onResume() changes
		// mActivity but not this view.
		mInterstitial = new InneractiveInterstitialView (mActivity, mApplicationID);
		mInterstitial.setInterstitialAdListener(this);
	}

	@Override
	public void show() {
		mInterstitial.showAd();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume(Activity activity) {
		// Only the stored reference changes. The SDK is not told about the resume.
		mActivity = activity;
	}
}
