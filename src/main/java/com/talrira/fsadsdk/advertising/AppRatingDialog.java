/*
 * Shows a three-button prompt asking the user to rate the app, and acts on the answer. The
 * constructor takes the activity from the AdManager and looks up the app label and package id,
 * which the dialog text and getRatingUri use. showDialog registers this object as the listener for
 * every button, so onClick gets the choice and logs it with trackPageView.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppRatingDialog  implements DialogInterface.OnClickListener {
	
	AdManager mAdManager;
	
	/**
	 * Picks the store link scheme in getRatingUri. It is set once, by the constructor.
	 */
	int mMarketVariation = 0;
	Activity mActivity = null;
	
	// this stores the app name
	String mAppName = null;
	String mPackageId = null;
	
	
	public AppRatingDialog(AdManager manager, int variation) {
		mAdManager = manager;
		mActivity = mAdManager.getActivity();
		mMarketVariation = variation;
		
		// need to find the name of the app
		try {
			PackageManager packageManager = mActivity.getPackageManager();
			mAppName = packageManager.getApplicationLabel(packageManager.getPackageInfo(mActivity.getPackageName(), 0).applicationInfo).toString();
			mPackageId = mActivity.getPackageName();
		} catch(Exception e) { 
		}
	}
	
	public Uri getRatingUri() {
		Uri marketUri = Uri.parse("market://details?id=" +  mPackageId);
		
		switch (mMarketVariation) {
		case 2:
			marketUri = Uri.parse("samsungapps://ProductDetail/" + mPackageId);
			break;
		case 1:
		case 8:
			marketUri = Uri.parse("amzn://apps/android?p=" + mPackageId);
			break;
		case 0:
		default:
			marketUri = Uri.parse("market://details?id=" + mPackageId);
		}
		return marketUri;
	}
	
	// displays a dialog asking if they want to rate. 
	public void showDialog() {
		try {
			mAdManager.trackPageView("askRating");
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		    alertDialog.setTitle("Rate " + mAppName + "?");
		    alertDialog.setMessage("Would you like to rate " + mAppName + " and possibly give some feedback?\n\n" +
		    					   "By giving us constructive feedback you help us create the best possible experience for our users.");
		    // Each label maps to the which value that onClick switches on: Yes is positive, No is
		    // neutral and Never is negative.
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", this);
		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"No", this);
		    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Never", this);
		    alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			mAdManager.trackPageView("rateApp/yes");
			Intent intent = new Intent(Intent.ACTION_VIEW, getRatingUri());
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			// APP_RATED is stored whether or not a store app could be opened.
			AdManager.setPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 1);
			break;	
		// No only logs the answer and leaves APP_RATED unchanged, unlike Yes and Never.
		case AlertDialog.BUTTON_NEUTRAL:
			mAdManager.trackPageView("rateApp/no");
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			mAdManager.trackPageView("rateApp/never");
			AdManager.setPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 1);
			break;
		}
		
	}
}
