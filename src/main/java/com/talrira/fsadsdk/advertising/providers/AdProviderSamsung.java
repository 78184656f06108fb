/*
 * Adapts an AdHubView that already exists in the activity's layout and is found by viewId; no new
 * view is created. createInternal hands inventoryId to that view and registers this class as its
 * listener. onAdReceived maps to onAdViewSuccess and onAdFailed maps to onAdViewFailed. Every
 * lifecycle hook is empty, so visibility and removal stay with the layout that owns the view.
 */
package com.talrira.fsadsdk.advertising.providers;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.c.d_2;
import com.sec.android.ad.n;

public class AdProviderSamsung extends AdProvider implements n {

	private AdHubView adView = null;
	private String inventoryId;
	private int viewId;
	private String mProviderName = "samsung";

	public AdProviderSamsung(String id, int width, int viewId) {
		this.inventoryId = id;
		this.viewId = viewId;
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void setName(String pName) {
		mProviderName = pName;
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			AdUtils.log(getName() + " - onProviderCreate");
			
			// If no view has viewId, findViewById returns null and the next call throws; a view of
			// another type fails the cast. Either way the catch turns it into onAdViewFailed.
			adView = (AdHubView) getActivity().findViewById(viewId);
			// Set up the existing layout view with the inventory id and a 320x50 banner
			adView.a(inventoryId, d_2.BANNER_320x50);
			adView.setListener(this);
			
			AdUtils.log(this.getName() + " - loading ad");
			adView.c();
		} catch (Exception e) {
			e.printStackTrace();
			onAdViewFailed();
		}
	}

	@Override
	public void onAdFailed(AdHubView ad, Exception e) {
		AdUtils.log(getName() + " - Ad loading failed - " + e.getMessage());
		onAdViewFailed();
	}

	@Override
	public void onAdReceived(AdHubView arg0) {
		AdUtils.log(getName() + " - Ad loaded");
		trackPageView("adreceived/samsung");
		onAdViewSuccess();	
	}

	@Override
	protected void closeInternal() {
		
	}

	@Override
	protected void pauseInternal() {
		
	}

	@Override
	protected void resumeInternal() {
		
	}

	@Override
	public void showInternal() {
		
	}

	@Override
	public void hideInternal() {
		
	}

	@Override
	protected void refreshInternal() {
		
	}

}
