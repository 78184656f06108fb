/*
 * Adapts a MoPubView banner to AdProvider, with the class registered as the view's banner
 * listener. createInternal picks the tablet publisher id when DeviceCapabilities reports a tablet,
 * sets the view up hidden with autorefresh on and adds it to the ad target. The loaded, failed and
 * clicked callbacks feed onAdViewSuccess, onAdViewFailed and recordClick. Pause and hide turn
 * autorefresh off along with hiding the view, resume and show turn both back on, and closeInternal
 * releases the view and nulls the reference.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.ag;
import com.mopub.mobileads.am;

public class AdProviderMoPub extends AdProvider implements am {
	private  MoPubView mMoPubView = null;
	
	private String moPubPublisherId;
	private String tabletId;
	private String mProviderName = "mopub";
	
	public AdProviderMoPub(String _moPubPublisherId, String _tabletPublisherId) {
		this.moPubPublisherId = _moPubPublisherId;
		this.tabletId = _tabletPublisherId;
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
			mMoPubView = new MoPubView(getActivity());
			
			if(DeviceCapabilities.getDeviceType(getActivity()) == "tablet") {
				// This overwrites moPubPublisherId, so after one create on a tablet the phone id
				// is no longer held by this instance.
				moPubPublisherId = tabletId;
			}
			
			mMoPubView.setBackgroundColor(0);
			
			mMoPubView.setAdUnitId(moPubPublisherId);
			mMoPubView.b();
			
			// The view starts hidden; showInternal or resumeInternal makes it visible.
			mMoPubView.setVisibility(View.GONE);
			
			mMoPubView.setBannerAdListener(this);
			mMoPubView.setAutorefreshEnabled(true);
			
			getAdTarget().addView(mMoPubView, adParams);
			
			AdUtils.log(getName() + " - Called load ad");
		}
		catch (Exception excep) {
			AdUtils.log(this.getClass()+ " - Error creating object.");
			onAdViewFailed();
		}
		
	}

	public void onBannerExpanded(MoPubView arg0) {
		
	}

	@Override
	public void onBannerFailed(MoPubView arg0, ag arg1) {
		// A failure that arrives after closeInternal is only logged and is not reported.
		if (mMoPubView == null) {
			AdUtils.log("Can't onAdFailedToLoad mopub, view is null");
		} else {
			AdUtils.log("mopub Ad failed to load with error code: " + arg1);
			onAdViewFailed();
		}
	}

	public void onBannerLoaded(MoPubView arg0) {
		// A load that arrives after close calls hide() instead of reporting a success.
		if (mMoPubView == null) {
			AdUtils.log("Can't load mopub ad, view is null");
			hide();
		} else {
			onAdViewSuccess();
			trackPageView("adreceived/mopub");
		}
	}

	@Override
	public void onBannerClicked(MoPubView view) {
		recordClick();
	}

	public void onBannerCollapsed(MoPubView arg0) {
		
	}

	@Override
	protected void closeInternal() {
		if (mMoPubView != null) {
			mMoPubView.setAutorefreshEnabled(false);
			mMoPubView.setVisibility(View.GONE);
			getAdTarget().removeView(mMoPubView);
			
			mMoPubView.c();

			// After this, show, resume and pause report a failure through onAdViewFailed, while
			// hide only logs.
			mMoPubView = null;
		} else {
			AdUtils.log("Can't close mopub, already closed");
		}
	}

	@Override
	public void pauseInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Pausing MoPub");
			mMoPubView.setAutorefreshEnabled(false);
			mMoPubView.setVisibility(View.GONE);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't pause mopub, view null");
		}
	}

	@Override
	protected void refreshInternal() {
	}

	@Override
	protected void resumeInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Resuming MoPub");
			mMoPubView.setAutorefreshEnabled(true);
			mMoPubView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't resume mopub, view null");
			onAdViewFailed();
		}
	}

	@Override
	public void hideInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Hide MoPub");
			mMoPubView.setAutorefreshEnabled(false);
			mMoPubView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide mopub, view null");
		}
	}

	@Override
	public void showInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Show MoPub");
			mMoPubView.setAutorefreshEnabled(true);
			mMoPubView.setVisibility(View.VISIBLE);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't show mopub, view null");
		}
	}
}
