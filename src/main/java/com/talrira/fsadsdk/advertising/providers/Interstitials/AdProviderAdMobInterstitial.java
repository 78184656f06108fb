/*
 * Loads and shows an AdMob interstitial for the interstitial manager. It tries a primary ad unit
 * first and, if that fails, makes one retry on the backfill unit or on the primary again.
 * loadInterstitial picks the unit from mAdmobState and starts the request. The
 * AdMobInterstitialListener callbacks then either retry through loadInterstitial or report the
 * outcome to the optional InterstitialListener and to mInterstitialManager. The manager must be
 * set before loading, because it supplies the Activity and receives the results.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdProviderAdMobInterstitial extends InterstitialProvider {


    /**
     * Tracks which ad units have been tried in the current load cycle; loadInterstitial advances
     * it, and the listener resets it to NothingTried after a load succeeds or after both attempts
     * fail.
     */
    enum eAdmobState {
		NothingTried,
		PrimaryFillTried,
		BackFillTried,
		BothTried
	}


    private eAdmobFillState mAdmobFillState = eAdmobFillState.PrimaryFill;

	private eAdmobState mAdmobState = eAdmobState.NothingTried;

	private enum eAdmobFillState {
		PrimaryFill,
		BackFill
	}
	
	//The Ad
	private InterstitialAd interstitial = null;
	private String mProviderName = "admobInt";
	private String mAdmobId, mBackfillID;
	
	/**
	 * With this constructor no backfill or listener is set, so a failed primary load is retried
	 * once on the primary unit and only the manager hears of results.
	 */
	public AdProviderAdMobInterstitial(String mAdmobId){
		this.mAdmobId = mAdmobId;
	}
	public AdProviderAdMobInterstitial(String admobId, String backfillID, InterstitialListener listener){
		this.mAdmobId = admobId;
		this.mBackfillID = backfillID;
		this.listener = listener;
	}
	
	protected class AdMobInterstitialListener extends AdListener{
		
		public AdMobInterstitialListener(){
		}
		
		@Override
		public void onAdClosed() {
			AdUtils.log("AdMob interstitial closed");
			if (listener != null)
				listener.onInterstitialDismiss();
			mInterstitialManager.onInterstitialViewSuccess();
		}

		/**
		 * Clears the ad so the next loadInterstitial builds a fresh one. Trace: the first failure
		 * leaves PrimaryFillTried, so loadInterstitial retries and moves to BothTried; a second
		 * failure then resets to NothingTried and reports failure, giving at most two requests per
		 * cycle.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			interstitial = null;
			if (mAdmobState == eAdmobState.BothTried) {
				AdUtils.log("admob Interstitial failed to load with error code: " + errorCode);
				mAdmobState = eAdmobState.NothingTried;
				if (listener != null)
					listener.onInterstitialFailed();
				mInterstitialManager.onInterstitialViewFailed();
			} else
				loadInterstitial();
		}

		@Override
		public void onAdLoaded() {
			AdUtils.log("admob - Received interstitial ad");
			// Resetting here makes the next cycle start again from the primary unit.
			mAdmobState = eAdmobState.NothingTried;
			mInterstitialManager.onInterstitialLoaded();
			if (listener != null)
				listener.onInterstitialLoaded();
		}
	}
	
	@Override
	public void initialise() {
		AdUtils.log(getName() + " - Initialising");
	}

	@Override
	public void loadInterstitial() {
		try
		{
			// An existing ad object is reused with its current unit and simply reloaded; only a
			// fresh one goes through the state switch below.
			if (interstitial == null) {
				interstitial = new InterstitialAd(mInterstitialManager.getActivity());
				interstitial.setAdListener(new AdMobInterstitialListener());

                //Load the fill
                AdUtils.log(getName() + " - Loading interstitial");

                switch (mAdmobState) {
                    case NothingTried:
                        //No requests have been tried
                        interstitial.setAdUnitId(mAdmobId);
                        mAdmobState = eAdmobState.PrimaryFillTried;
                        break;
                    // Second attempt: uses the backfill when one was given, otherwise repeats the
                    // primary; either way the state becomes BothTried, so the next failure ends
                    // the cycle.
                    case PrimaryFillTried:
                        //Have we got a backfill to try?
                        if (mBackfillID == null) {
                            //No backfill, back to primary fill
                            interstitial.setAdUnitId(mAdmobId);
                            mAdmobState = eAdmobState.BothTried;
                        } else {
                            //Set to try backfill
                            mAdmobState = eAdmobState.BothTried;
                            interstitial.setAdUnitId(mBackfillID);
                        }
                        break;
                    case BackFillTried:
                        //Back to primary
                        mAdmobState = eAdmobState.BothTried;
                        interstitial.setAdUnitId(mAdmobId);
                        break;
                    // Restarts a cycle on the primary, counted as a first attempt, so one more
                    // failure still allows a retry.
                    case BothTried:
                        interstitial.setAdUnitId(mAdmobId);
                        mAdmobState = eAdmobState.PrimaryFillTried;
                        break;
                }
			}

			//Check which fill is being called
			if(interstitial.getAdUnitId().equals(mAdmobId)) {
				AdUtils.log(getName() + " Using PRIMARY ID");
			} else {
				AdUtils.log(getName() + " Using BACKFILL ID");
			}
			
			AdRequest adReq = new AdRequest.Builder().build();
			interstitial.loadAd(adReq);
		}catch (Exception e){
			interstitial = null;
			AdUtils.log(getName() + " - " + e.getMessage());
			mAdmobState = eAdmobState.NothingTried;
			if (listener != null)
				listener.onInterstitialFailed();
			if (mInterstitialManager != null)
				mInterstitialManager.onInterstitialViewFailed();
		}catch (OutOfMemoryError e){
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void onPause() {
		// NOT USED BY THIS PROVIDER
	}

	@Override
	public void onResume(Activity hostActivity) {
		// NOT USED BY THIS PROVIDER
	}

	@Override
	public void show() {
		try
		{
			AdUtils.log(getName() + " - Showing interstitial");
			// If no ad object exists, the NullPointerException is caught below and logged, and the
			// listener gets no show event.
			interstitial.show();
			if (listener != null)
				listener.onInterstitialShow();
		}catch (Exception e){
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
		}catch (OutOfMemoryError e){
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

	@Override
	public void setName(String providerName) {
		// Called by updateName in the base class to append a fill number to the name, e.g.
		// back_fill 1 turns "admobInt" into "admobInt2".
		this.mProviderName = providerName;
	}
}
