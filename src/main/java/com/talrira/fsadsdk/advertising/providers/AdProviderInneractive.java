/*
 * Wraps an InneractiveAdView banner as an AdProvider. The constructor initializes
 * InneractiveAdManager with the activity. createInternal builds the banner, adds it to the ad
 * target and starts a load, and the SDK listener callbacks are mapped to the base class's
 * onAdViewSuccess, onAdViewFailed and recordClick. The other lifecycle hooks toggle the banner's
 * visibility, and pause and resume also forward the activity state to InneractiveAdManager. Every
 * hook except closeInternal reports a failure through onAdViewFailed when createInternal has not
 * yet built the banner.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.app.Activity;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveAdView.AdType;
import com.inneractive.api.ads.sdk.InneractiveAdView.InneractiveBannerAdListener;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;

public class AdProviderInneractive extends AdProvider {

	private String mProviderID;
	private String mProviderName = "inneractive";
	private InneractiveAdView mBannerView;
	private Activity mActivity;
	private InneractiveBannerAdListener mBannerListener;

	public AdProviderInneractive(Activity _activity, String _providerid) {
		super();
		mProviderID = _providerid;
		mActivity = _activity;
		// Runs once per provider instance, so the manager is set up before createInternal creates
		// any banner view.
		com.inneractive.api.ads.sdk.InneractiveAdManager.initialize(mActivity);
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
	protected void createInternal(boolean testMode) {
		mBannerView = new InneractiveAdView(mActivity, mProviderID, AdType.Banner);
		mBannerView.setLayoutParams(adParams);
		mBannerView.setMediationName(InneractiveMediationName.OTHER);
		// The refresh interval is set to 0; in this class new ads are requested only through
		// loadAd, called once below and again from refreshInternal.
		mBannerView.setRefreshInterval(0);
		getAdTarget().addView(mBannerView);

		// Only the clicked, loaded, failed and default-banner callbacks are acted on; the others
		// are left empty.
		mBannerListener = new InneractiveBannerAdListener() {

			@Override
			public void inneractiveAdWillOpenExternalApp(InneractiveAdView view) {

			}

			@Override
			public void inneractiveBannerClicked(InneractiveAdView view) {
				onAdClicked();
			}

			@Override
			public void inneractiveBannerCollapsed(InneractiveAdView view) {

			}

			@Override
			public void inneractiveBannerExpanded(InneractiveAdView view) {

			}

			@Override
			public void inneractiveBannerFailed(InneractiveAdView view, InneractiveErrorCode errorCode) {
				onAdError();

			}

			@Override
			public void inneractiveBannerLoaded(InneractiveAdView view) {
				onAdLoaded();

			}

			@Override
			public void inneractiveBannerResized(InneractiveAdView view) {

			}

			// A default banner counts as a failure, so it takes the same path as
			// inneractiveBannerFailed: the view is hidden and the base class is told the load
			// failed.
			@Override
			public void inneractiveDefaultBannerLoaded(InneractiveAdView view) {
				onAdError();

			}

			@Override
			public void inneractiveInternalBrowserDismissed(
					InneractiveAdView view) {

			}
		};

		// The listener is attached before loadAd so the result of the first load reaches
		// onAdLoaded or onAdError.
		mBannerView.setBannerAdListener(mBannerListener);
		mBannerView.loadAd();
	}

	@Override
	protected void pauseInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
			InneractiveAdManager.activityPaused();
		} else {
			onAdViewFailed();
		}
	}

	@Override
	protected void resumeInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.VISIBLE);
			InneractiveAdManager.activityResumed();
		} else {
			onAdViewFailed();
		}
	}

	@Override
	protected void refreshInternal() {
		if (mBannerView != null) {
			mBannerView.loadAd();
		} else {
			onAdViewFailed();
		}
	}

	@Override
	protected void closeInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
			getAdTarget().removeView(mBannerView);
		}
	}

	@Override
	protected void showInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.VISIBLE);
		} else {
			onAdViewFailed();
		}
	}

	@Override
	protected void hideInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
		} else {
			onAdViewFailed();
		}
	}

	public void onAdClicked() {
		recordClick();
	}

	public void onAdLoaded() {
		onAdViewSuccess();
	}

	/**
	 * Hides the banner before reporting the failure so a failed or default ad does not stay on
	 * screen; the null check covers callbacks that arrive when no banner was built.
	 */
	public void onAdError() {
		if (mBannerView != null)
			mBannerView.setVisibility(View.GONE);

		onAdViewFailed();
	}

}
