/*
 * Adapts a Smaato interstitial to the InterstitialProvider contract. The constructor only stores
 * the activity, ids and listener. initialise builds the ad object, registers this class as its
 * callback and sets the publisher and ad space ids. loadInterstitial requests an ad and show
 * displays it. Calls before initialise hit a null mInterstitial and throw.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.smaato.soma.interstitial.d_2;
import com.smaato.soma.interstitial.h;
import com.smaato.soma.interstitial.x;

public class AdProviderSmaatoInterstitial extends InterstitialProvider implements x
{
	private Activity 				mActivity	  	  = null;
	private String 					mProviderName 	  = "smaatoInt";
	private d_2 mInterstitial = null;
	
	private String mPublisherID;
	private String mAdSpaceID;
	
	
	/**
	 * Separate from the inherited listener; the callbacks here use only this field, which may be
	 * null.
	 */
	private InterstitialListener mListener;
	
	public AdProviderSmaatoInterstitial(Activity activity, String publisherID, String adSpaceID, InterstitialListener listener)
	{
		this.mActivity 	 = activity;
		this.mListener = listener;
		this.mPublisherID = publisherID;
		this.mAdSpaceID = adSpaceID;
		
	}

	@Override
	public String getName() {
		
		return mProviderName;
	}
	
	@Override
	public void loadInterstitial() {
		
		mInterstitial.d();
	}

	@Override
	public void initialise() {
		
			// Create ad object
			mInterstitial = new d_2 (mActivity);
			
			// Set callback listener
			d_2.b = this;
			
			// Both ids are parsed as longs; a non-numeric id makes initialise throw
			// NumberFormatException.
			mInterstitial.getAdSettings().f = Long.parseLong(mPublisherID);
		    mInterstitial.getAdSettings().g = Long.parseLong(mAdSpaceID);
	}

	@Override
	public void onPause() {
		
		// Do nothing
	}

	@Override
	public void onResume(Activity activity) {
		
		// Only the stored reference changes; mInterstitial keeps the activity it was built with.
		this.mActivity = activity;
	}
	
	@Override
	public void onFailedToLoadAd() {
		mInterstitialManager.onInterstitialViewFailed();
		
		if(mListener != null)
			mListener.onInterstitialFailed();
		
	}

	@Override
	public void onReadyToShow() {
		
		if(mListener != null)
			mListener.onInterstitialLoaded();
		
		mInterstitialManager.onInterstitialLoaded();
	}

	@Override
	public void onWillClose() {
		// Closing is the point where success is reported, and the listener gets onInterstitialShow
		// at close rather than when the ad opens.
		mInterstitialManager.onInterstitialViewSuccess();
		
		if(mListener != null)
			mListener.onInterstitialShow();
		
	}

	@Override
	public void onWillOpenLandingPage() {
		
		// Do nothing
	}

	@Override
	public void onWillShow() {
		
		// Do nothing
	}

	@Override
	public void show() {
		
		new h(mInterstitial).b();

	}

}
