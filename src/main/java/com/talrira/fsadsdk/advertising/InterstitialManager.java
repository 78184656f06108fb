/*
 * Runs a waterfall of interstitial ad providers: providers are registered in order, one is loaded
 * at a time, and each failure moves on to the next until every provider has failed once. The state
 * in mInterstitialState gates the calls: loading is only started from willLoad, and showing only
 * from loaded. Providers report back through onInterstitialLoaded and onInterstitialViewFailed,
 * and a timeout timer turns a silent provider into a failure. Showing and dismissing go through
 * showInterstitial and onInterstitialViewSuccess, which returns the state to willLoad. Each step
 * is reported to the optional listener.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;

import com.talrira.fsadsdk.advertising.Comparators.InterstitialProviderComparator;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager {

	/**
	 * Providers in the order they are tried; reorderInterstitials replaces this list with a sorted
	 * one.
	 */
	private List<InterstitialProvider> mInterstitialProviders;

	/**
	 * Position of the provider to try next; it may run one past the end and is wrapped back to 0
	 * in the private loadInterstitial.
	 */
	private int mCurrentAdInterstitialIdx = 0;

	/**
	 * Provider being loaded, loaded or shown; reset to null after a failure or a rotation so the
	 * next load picks one from the index.
	 */
	InterstitialProvider mCurrentInterstitialProvider = null;

	public InterstitialEventListener mInterstitialEventListener;

	private Activity mCurrentActivity = null;

	private int mCurrentFailCount = 0;

	/**
	 * The usual cycle is willLoad, loading, loaded, showing, then willLoad again.
	 */
	protected AdState mInterstitialState = AdState.willLoad;

	/**
	 * Names of providers that have failed; once its size reaches the provider count, the next
	 * public load gives up and clears it.
	 */
	private List<String> mFailedProviders = new ArrayList<String>();

	private String mPriorityString = "";

	private AdManager mAdManager;

	private CountDownTimer mLoadTimeoutTimer;

	// Time in MS to force callbacks or timeout
	private static final long LOAD_TIMEOUT_MS = 20000;

	public enum AdState {
		initialising, loading, loaded, showing, dismissed, willLoad, paused
	}

	public InterstitialManager(AdManager manager, Activity initialActivity) {
		mInterstitialProviders = new ArrayList<InterstitialProvider>();
		mCurrentActivity = initialActivity;
		mAdManager = manager;
	}


	public InterstitialManager(AdManager manager, Activity mainActivity, InterstitialEventListener listener) {
		mInterstitialProviders = new ArrayList<InterstitialProvider>();
		mCurrentActivity = mainActivity;
		mInterstitialEventListener = listener;
		mAdManager = manager;
	}

	public void addInterstitialProvider(InterstitialProvider interstitialProvider) {

		AdUtils.log("Adding interstitial provider " + interstitialProvider.getName());

		interstitialProvider.setManager(this);

		// c counts providers with the same ID that were added earlier, so the first gets 0 and the
		// second gets 1.
		int c = getProviderCountByID(interstitialProvider.getProviderID());

		interstitialProvider.updateName(c);

		interstitialProvider.create(mAdManager);

        AdUtils.log("Initialised " + interstitialProvider.getName());

		mInterstitialProviders.add(interstitialProvider);
	}


	private int getProviderCountByID(int providerID) {

		int c = 0;

		if(mInterstitialProviders != null) {

			for(InterstitialProvider ip:mInterstitialProviders) {
				if(ip.getProviderID() == providerID) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * Only the index is reset; a current provider that can still show is kept by the next load.
	 */
	public void restartProviders() {

		mCurrentAdInterstitialIdx = 0;
	}


	public void setPriorities(String priorities) {
		mPriorityString = priorities;
	}

	public boolean isEnabled() {
		return mInterstitialProviders.size() > 0;
	}

	/**
	 * The current index is not reset, so after sorting it points at whatever provider now sits at
	 * that position.
	 */
	public void reorderInterstitials(String priorityString) {

		AdUtils.log("New interstitial priorities set " +  priorityString);

		if( mInterstitialProviders.size() > 0) {

		     InterstitialProviderComparator ipc = new InterstitialProviderComparator(priorityString);

			 mInterstitialProviders = ipc.sort(mInterstitialProviders);
		 }
	}

	/**
	 * Called after an ad has been shown, this lets the next load start.
	 */
	public void onInterstitialViewSuccess(){

		if(mInterstitialEventListener != null) {
            mInterstitialEventListener.onDismiss();
		}

		mInterstitialState = AdState.willLoad;
	}

	public InterstitialProvider getCurrentProvider() {
		return mCurrentInterstitialProvider;
	}

	public int getCurrentInterstitialIndex() {
		return mCurrentAdInterstitialIdx;
	}

	public int getInterstitialProviderCount() {
		return mInterstitialProviders == null ? 0 : mInterstitialProviders.size();
	}

	/**
	 * Each check reports failedToReceiveAd; only the loaded state gets through to show().
	 */
	public void showInterstitial() {

		try {
			if(mCurrentInterstitialProvider == null) {

				if(mInterstitialEventListener != null)
					mInterstitialEventListener.failedToReceiveAd();

			} else if(mInterstitialProviders == null) {

				if(mInterstitialEventListener != null)
					mInterstitialEventListener.failedToReceiveAd();

			} else if(mInterstitialProviders.size() == 0) {
				AdUtils.log("FAILURE :: Load interstitial: No interstitial providers");

				if(mInterstitialEventListener != null)
					mInterstitialEventListener.failedToReceiveAd();

			} else if(mInterstitialState != AdState.loaded) {

				AdUtils.log("Cannot show, state is currently: " + mInterstitialState);

				if(mInterstitialEventListener != null)
					mInterstitialEventListener.failedToReceiveAd();

			} else {

				AdUtils.log("Showing interstitial - " + mCurrentInterstitialProvider.getName());

				// Setting showing before show() means loads attempted during display are refused,
				// because they require willLoad.
				mInterstitialState = AdState.showing;

				mCurrentInterstitialProvider.show();

				mCurrentInterstitialProvider.increaseShowCount();

				if(mInterstitialEventListener != null)
					mInterstitialEventListener.onShow();
			}

		} catch(Exception ex) {
			AdUtils.log("Error showing interstitial: " + ex.getMessage());
		}
	}


	/**
	 * Entry point for loads; with 3 providers and 3 distinct failed names, it clears the list,
	 * reports allProvidersFailed and does not load.
	 */
	public void loadInterstitial() {

		if(mInterstitialProviders != null) {

			if (mInterstitialProviders.size() == 0) {
				AdUtils.log("FAILURE :: Load interstitial: No interstitial providers");
			} else if (mFailedProviders.size() >= mInterstitialProviders.size()) {
				mFailedProviders.clear();
				AdUtils.log("All interstitial providers failed. Will not load this time. Reseting.");

				if (mInterstitialEventListener != null)
					mInterstitialEventListener.allProvidersFailed();

			} else {
				loadInterstitial(0);
			}
		}
	}


	/**
	 * The delay is in milliseconds; the public path always passes 0.
	 */
	private void loadInterstitial(long delayTime) {

        AdUtils.log("Called load interstitial");

        try {
            if (mInterstitialProviders == null || mInterstitialProviders.size() == 0) {

				// No interstitial providers, just return
				AdUtils.log("No interstitial providers, returning.");
            } else {
                // Refuses overlapping loads, since loading, loaded and showing all block here.
                if (mInterstitialState != AdState.willLoad) {
                    AdUtils.log("Cannot load, adstate is: " + mInterstitialState);
                } else {

                    // Set before the delayed post, so a second call made before the provider
                    // answers is refused.
                    mInterstitialState = AdState.loading;

                    if (mInterstitialProviders.size() > 0) {

						// A provider that reports it cannot show is closed and the next one is
						// used.
						if (mCurrentInterstitialProvider != null && !mCurrentInterstitialProvider.canShow()) {
							// Cleanup and move to next inerstitial provider
							mCurrentInterstitialProvider.interstitialClose();
							mCurrentAdInterstitialIdx++;
							mCurrentInterstitialProvider = null;
						}

						// Example: with 3 providers, index 3 after a failure of the last one wraps
						// to 0.
						if (mCurrentAdInterstitialIdx >= mInterstitialProviders.size()) {
							mCurrentAdInterstitialIdx = 0;
						}

						if (mCurrentInterstitialProvider == null) {
							mCurrentInterstitialProvider = mInterstitialProviders.get(mCurrentAdInterstitialIdx);
						}

						AdUtils.log("Loading interstitial - " + mCurrentInterstitialProvider.getName() +
								" current index is: " + mCurrentAdInterstitialIdx +
								", delay is " + delayTime);

						// Started before the provider is asked to load, so every attempt ends in
						// either a callback or a timeout.
						startLoadTimeoutTimer();

						// Wait delayTime ms before trying to load interstitial
						Handler handler = new Handler();
						// An exception raised inside the runnable is treated as a provider
						// failure, so the waterfall moves on.
						handler.postDelayed(new Runnable() {
							public void run() {

								try {
									if (mInterstitialEventListener != null)
										mInterstitialEventListener.onLoad();

									mCurrentInterstitialProvider.loadInterstitial();

								} catch (Exception ex) {
									onInterstitialViewFailed();
								}
							}
						}, delayTime);
					}
                }
			}

		} catch(Exception ex) {
			AdUtils.log("Error loading interstitial: " + ex.getMessage());
			mInterstitialState = AdState.willLoad;
		}
	}

	public void onPause() {
		if(mCurrentInterstitialProvider != null)
			mCurrentInterstitialProvider.onPause();
	}

	public void onResume(Activity activity) {
		mCurrentActivity = activity;
		if(mCurrentInterstitialProvider != null)
			mCurrentInterstitialProvider.onResume(activity);
	}

	// Treats the current load as failed if no callback
	// arrives before the timeout.
	private void startLoadTimeoutTimer() {

		// Because the interval equals the duration, onFinish fires once, after 20 seconds, unless
		// the timer is cancelled.
		mLoadTimeoutTimer = new CountDownTimer(LOAD_TIMEOUT_MS, LOAD_TIMEOUT_MS) {

			@Override
			public void onFinish() {
				timeoutOccurredOnLoad();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// do nothing
			}

		}.start();
	}

	final void timeoutOccurredOnLoad() {
		onInterstitialViewFailed();
	}

	private void cancelLoadTimeoutTimer() {

		if (mLoadTimeoutTimer != null) {
			mLoadTimeoutTimer.cancel();
			mLoadTimeoutTimer = null;
		}
	}


	/**
	 * Handles a failure from a provider, a timeout or an exception, then immediately tries the
	 * next provider through the public load.
	 */
	public void onInterstitialViewFailed() {

		try {

			cancelLoadTimeoutTimer();

			if (mInterstitialEventListener != null)
				mInterstitialEventListener.failedToReceiveAd();

			AdUtils.log("Failed to load interstitial");

			// Names are stored once, so repeated failures of one provider count as one toward the
			// all-failed limit.
			if (!mFailedProviders.contains(mCurrentInterstitialProvider.getName()))
				mFailedProviders.add(mCurrentInterstitialProvider.getName());

			mCurrentAdInterstitialIdx++;
			mCurrentInterstitialProvider = null;
			mInterstitialState = AdState.willLoad;

			loadInterstitial();
		} catch (Exception ex) {
			AdUtils.log("Error getting interstitial: " + ex.getMessage());
		}
	}



	public Activity getActivity() {
		return mCurrentActivity;
	}


	/**
	 * Cancelling the timer first stops a late timeout from marking this successful load as failed.
	 */
	public void onInterstitialLoaded() {

		cancelLoadTimeoutTimer();

		if (mInterstitialEventListener != null)
			mInterstitialEventListener.receivedAd();

		mInterstitialState = AdState.loaded;
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public List<InterstitialProvider> getProviders() {
		return mInterstitialProviders;
	}
}
