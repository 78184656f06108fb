/*
 * Adapts an MMAdView banner to AdProvider, and the class is also the view's RequestListener. The
 * constructor runs a BackgroundTask whose onPostExecute calls MMSDK.initialize on the provider's
 * activity. createInternal picks a size from bannerSizesMap through getOptimalSlotSize, builds the
 * view hidden at the bottom centre of the ad target and requests an ad. requestCompleted and
 * requestFailed report to onAdViewSuccess or onAdViewFailed. closeInternal clears
 * millennialAdView, and after that show, resume and the request callbacks take their null
 * branches.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class AdProviderMillenial extends AdProvider implements RequestListener{

	private MMAdView millennialAdView = null;
	private String millennialId = null;
	private String millennialTestId = "28913";
	private String mProviderName = "millennial";
	
	/**
	 * Candidate sizes handed to getOptimalSlotSize, listed widest first.
	 */
	private List<BannerSizes> bannerSizesMap = new ArrayList<AdProvider.BannerSizes>(Arrays.asList(
			BannerSizes.BANNER_728X90, 
			BannerSizes.BANNER_480X60, 
			BannerSizes.BANNER_320X50
			));

	public AdProviderMillenial(String id) {
		super();
		
		this.millennialId = id;
		
		// Initialization
		AdUtils.log("Refresh " + getName());
		// The SDK is initialized in onPostExecute, which AsyncTask runs on the main thread after
		// the background step has finished.
		BackgroundTask iniTask = new BackgroundTask() {
			protected void onPostExecute(Void result) {
				MMSDK.initialize(getActivity());
			}
			
		};
		
		// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR is used because plain
		// execute runs tasks serially there; older versions only offer execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) iniTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else iniTask.execute();
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			BannerSizes bestFitBannerSize = getOptimalSlotSize(getActivity(), bannerSizesMap);
			AdUtils.log("Optimal banner size for millenial is " + bestFitBannerSize);
			int[] bestFitBannerSizeValues = getBannerSizeValues(bestFitBannerSize);
			int b_width = bestFitBannerSizeValues[0];
			int b_height = bestFitBannerSizeValues[1];
			
			AdUtils.log(getName() + " - onProviderCreate");
			
			millennialAdView = new MMAdView(getActivity());
			// Test mode swaps in the fixed millennialTestId in place of the id given to the
			// constructor.
			millennialAdView.setApid(testMode ? millennialTestId:millennialId);
			millennialAdView.setListener(this);
			millennialAdView.setId(MMSDK.getDefaultAdId());
			millennialAdView.setWidth(b_width);
			millennialAdView.setHeight(b_height);
			
			DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
			// The layout params get pixel sizes converted from dp, while setWidth and setHeight
			// above receive the dp values; at density 2.0, for example, 320x50 dp becomes 640x100
			// px.
			final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b_width, displayMetrics);
			final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b_height, displayMetrics);
			
			final RelativeLayout.LayoutParams mmLppain = new RelativeLayout.LayoutParams(width, height);
			mmLppain.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mmLppain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			millennialAdView.setLayoutParams(mmLppain);

			MMRequest request = new MMRequest();
			millennialAdView.setMMRequest(request);

			// The view starts GONE and becomes visible only through showInternal or
			// resumeInternal.
			millennialAdView.setVisibility(View.GONE);
			
			getAdTarget().addView(millennialAdView, mmLppain);
			
			// The request is made after the view is attached to the ad target, and its outcome
			// arrives through requestCompleted or requestFailed on this object.
			millennialAdView.getAd();
			millennialAdView.setBackgroundColor(0);
			
		} catch(Exception ex){
			// Any exception during setup becomes a provider failure instead of propagating to the
			// caller.
			AdUtils.log("Error initialising AdMob provider: " + ex.getMessage());
			onAdViewFailed();
		}
	}

	@Override
	public void pauseInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void refreshInternal() {
	}

	@Override
	protected void resumeInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't resume millenial, view null");
			onAdViewFailed();
		}
	}
	
	@Override
	protected void closeInternal() {
		if (millennialAdView != null) {
			getAdTarget().removeView(millennialAdView);
			
			// Clearing the reference sends later hooks and request callbacks into their null
			// branches instead of touching the removed view.
			millennialAdView = null;
		}
		else {
			AdUtils.log("Can't close millenial, already closed");
		}
	}

	@Override
	public void showInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.VISIBLE);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't show millenial, view null");
		}
	}

	@Override
	public void hideInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide millenial, view null");
		}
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
	public void MMAdOverlayClosed(MMAd arg0) {
	}

	@Override
	public void MMAdOverlayLaunched(MMAd arg0) {
	}

	@Override
	public void MMAdRequestIsCaching(MMAd arg0) {
	}

	@Override
	public void onSingleTap(MMAd arg0) {
		recordClick();
	}

	@Override
	public void requestCompleted(MMAd arg0) {
		// If the provider was closed before the request finished, pauseInternal is called; it does
		// nothing while the view is null, so no success is reported.
		if (millennialAdView == null)  {
			AdUtils.log("Can't complete millenial request, adview is null");
			pauseInternal();
		} else {
			AdUtils.log("millennial - Received ad");
			onAdViewSuccess();
			trackPageView("adreceived/millennial");
		}		
	}

	@Override
	public void requestFailed(MMAd arg0, MMException arg1) {
		// Both branches report a failure; they differ only in the logged message.
		if (millennialAdView == null) {
			AdUtils.log("Failed millenial request, adview is null");
			onAdViewFailed();
		} else {
			AdUtils.log("millennial Ad failed to load with error code: " + arg1.getCode());
			onAdViewFailed();
		}
	}
}
