/*
 * Adapts an AdView banner to AdProvider, with the class registered as the view's ad listener.
 * createInternal sizes the view from bannerSizesMap through getOptimalSlotSize, adds it hidden to
 * the ad target and resets mAdFailCalled. noAdFound and adClosed both report a failure but share
 * mAdFailCalled, so at most one failure is reported per create, and adLoadSucceeded reports
 * success. pauseInternal and resumeInternal call the base hide() and show() after their view
 * calls, and closeInternal detaches the listener, removes the view and nulls it.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;

import com.adsdk.sdk.a_2;
import com.adsdk.sdk.b_2;
import com.adsdk.sdk.banner.AdView;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdProviderMobFox extends AdProvider implements b_2 {

	private AdView mMobFoxView = null;
	private String mMobFoxPublisherId = null;
	/**
	 * Stops a failure from being reported twice; it is set by noAdFound or adClosed and cleared
	 * only in createInternal.
	 */
	private boolean mAdFailCalled = false;
	private String mProviderName = "mobfox";

	/**
	 * Candidate sizes for getOptimalSlotSize, widest first.
	 */
	private List<BannerSizes> bannerSizesMap = new ArrayList<AdProvider.BannerSizes>(Arrays.asList(
			BannerSizes.BANNER_728X90, 
			BannerSizes.BANNER_320X50, 
			BannerSizes.BANNER_300X50,
			BannerSizes.BANNER_216X36
			));
	
	public AdProviderMobFox(String id) {
		mMobFoxPublisherId = id;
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
			mMobFoxView = new AdView(getActivity(), "http://my.mobfox.com/request.php",
					mMobFoxPublisherId);
			
			BannerSizes bestFitBannerSize = getOptimalSlotSize(getActivity(), bannerSizesMap);
			int[] bestFitBannerSizeValues = getBannerSizeValues(bestFitBannerSize);
			int b_width = bestFitBannerSizeValues[0];
			int b_height = bestFitBannerSizeValues[1];
			
			AdUtils.log("MobFox banner size optimized to: " + bestFitBannerSize.toString());

			mMobFoxView.setBackgroundColor(0);
			
			mMobFoxView.setAdspaceWidth(b_width);
			mMobFoxView.setAdspaceHeight(b_height);
			
			mMobFoxView.setAdListener(this);
			mMobFoxView.setVisibility(View.GONE);

			// Reset on every create so the new view can report its first failure.
			mAdFailCalled = false;
			
			getAdTarget().addView(mMobFoxView, adParams);
			
			AdUtils.log(getName() + " - onProviderCreate");
		}
		catch (Exception excep) {
			onAdViewFailed();
		}
	}

	@Override
	public void pauseInternal() {
		if (mMobFoxView != null) {
			mMobFoxView.b();
			hide();
			AdUtils.log("Mobfox paused");
		} else {
			onAdViewFailed();
			AdUtils.log("Can't pause mobfox, view null");
		}
	}

	@Override
	protected void resumeInternal() {
		if (mMobFoxView != null) {
			mMobFoxView.c();
			show();
			AdUtils.log("Mobfox resumed");
		} else {
			AdUtils.log("Can't resume mobfox, view null");
			onAdViewFailed();
		}
	}
	
	@Override
	protected void closeInternal() {
		if (mMobFoxView != null) {
			// The listener is cleared before removal and the reference is nulled afterwards, so
			// later hooks take their null branches.
			mMobFoxView.setAdListener(null);
			mMobFoxView.setVisibility(View.GONE);
			mMobFoxView.b();
			getAdTarget().removeView(mMobFoxView);

			mMobFoxView = null;
		} else {
			AdUtils.log("Can't close mobfox, already gone");
		}
	}
	
	@Override
	public void adClicked() {
		recordClick();
	}

	@Override
	public void noAdFound() {
		AdUtils.log(getName() + " - No ad found");
		if (!mAdFailCalled) {
			onAdViewFailed();
			mAdFailCalled = true;
		}
	}

	@Override
	public void adLoadSucceeded(a_2 arg0) {
		// Success does not reset mAdFailCalled, so once a failure has been reported, a later
		// noAdFound after a successful load stays silent until the next create.
		if (mMobFoxView == null) {
			AdUtils.log("Can't load mobfox, view null");
		} else {
			AdUtils.log(getName() + " - Ad Loaded");
			trackPageView("adreceived/mobfox");
			onAdViewSuccess();
		}
	}

	@Override
	public void adClosed(a_2 arg0, boolean arg1) {
		AdUtils.log(getName() + " - Ad closed");
		if (!mAdFailCalled) {
			onAdViewFailed();
			mAdFailCalled = true;
		}
	}

	@Override
	public void hideInternal() {
		if (mMobFoxView != null) {
			AdUtils.log("MobFox hide");
			mMobFoxView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide mobfox, view null");
		}
	}

	@Override
	public void showInternal() {
		if (mMobFoxView != null) {
			AdUtils.log("MobFox show");
			mMobFoxView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't show mobfox, view null");
			onAdViewFailed();
		}
	}

	@Override
	protected void refreshInternal() {
	}

	@Override
	public void adShown(a_2 arg0, boolean arg1) {
	}
}
