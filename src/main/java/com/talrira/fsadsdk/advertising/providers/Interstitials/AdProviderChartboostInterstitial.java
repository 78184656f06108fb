/*
 * Wraps the Chartboost SDK as an InterstitialProvider. Both constructors start the SDK with the
 * app ID and signature. initialise() must then hand the inherited mInterstitialManager and
 * listener to CommonChartboostDelegate, register that shared delegate, and run the SDK lifecycle
 * hooks. After that, loadInterstitial() caches an ad and show() displays it, both at the "Default"
 * location. Pause and resume are forwarded to the SDK for the current activity.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.talrira.fsadsdk.advertising.providers.CommonChartboostDelegate;

public class AdProviderChartboostInterstitial extends InterstitialProvider {

	private Activity mActivity;
	
	/**
	 * Static, so every instance reports the same name from getName().
	 */
	private static String mProviderName = "chartboostInt";
	
	private String mApplicationID;
	private String mApplicationSignature;
	
 	private ChartboostDelegate mDelegate;
	
	public AdProviderChartboostInterstitial(Activity activity, String applicationID, String applicationSignature) {
		mApplicationID = applicationID;
		mApplicationSignature = applicationSignature;
		mActivity = activity;

		// The SDK is started as soon as the provider is built, before initialise() has run.
		Chartboost.startWithAppId(mActivity, mApplicationID, mApplicationSignature);
	}
	
	public AdProviderChartboostInterstitial(Activity activity, String applicationID, String applicationSignature, InterstitialListener listener) {
		mApplicationID = applicationID;
		mApplicationSignature = applicationSignature;
		mActivity = activity;

		Chartboost.startWithAppId(mActivity, mApplicationID, mApplicationSignature);
		
		this.listener = listener;
	}
	
	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void loadInterstitial() {
		Chartboost.cacheInterstitial("Default");
	}

	@Override
	public void initialise() {
		// Reads the inherited mInterstitialManager, so that field must be set before initialise()
		// is called.
		CommonChartboostDelegate.setInterstitialManager(mInterstitialManager, listener);
		mDelegate = CommonChartboostDelegate.getChartboostDelegate();  
		// With auto-caching off, an ad is cached only when loadInterstitial() asks for one.
		Chartboost.setAutoCacheAds(false);
		Chartboost.setDelegate(mDelegate);

		// The create, start and resume hooks run in Activity order; the onPause() and onResume()
		// overrides below continue that sequence.
		Chartboost.onCreate(mActivity);
		Chartboost.onStart(mActivity);
		Chartboost.onResume(mActivity);		
	}

	@Override
	public void show() {
		// Shows from the same "Default" location that loadInterstitial() caches.
		Chartboost.showInterstitial("Default");
	}
	
	@Override
	public void onPause() {
		Chartboost.onPause(mActivity);
	}

	@Override
	public void onResume(Activity activity) {
		// Later onPause() calls use this new activity.
		mActivity = activity;
		Chartboost.onResume(mActivity);
	}
}
