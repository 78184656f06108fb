/*
 * Adapts InMobiInterstitial to the InterstitialProvider contract and acts as its
 * InterstitialAdListener. initialise() creates the SDK object from the manager's activity and the
 * numeric placement ID. loadInterstitial() creates that object lazily when it is missing, then
 * calls load(). show() displays the ad only when it is ready. Every caught error or
 * OutOfMemoryError clears the instance and calls onInterstitialViewFailed(), so the next load
 * starts from a new instance. SDK callbacks pass load, display, interaction and dismissal on to
 * the optional listener and the inherited mInterstitialManager.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public class AdProviderInMobiInterstitial extends InterstitialProvider implements InMobiInterstitial.InterstitialAdListener {

	/**
	 * Null until initialise() succeeds. Any caught failure sets it back to null.
	 */
	private InMobiInterstitial interstitial = null;
	
	/**
	 * Must parse as a long, for example "12345" gives 12345L.
	 */
	private String inMobiId = null;
	
	public AdProviderInMobiInterstitial(String inMobiId)
	{
		this.inMobiId = inMobiId;
	}
	
	public AdProviderInMobiInterstitial(String inMobiId, InterstitialListener listener)
	{
		this.inMobiId = inMobiId;
		this.listener = listener;
	}
	
	@Override
	public void initialise() 
	{
		try{
			// Long.valueOf throws NumberFormatException for a non-numeric or null ID. The catch
			// below then reports the failure to the manager only, not to the listener.
			interstitial = new InMobiInterstitial(mInterstitialManager.getActivity(), Long.valueOf(inMobiId), this);
		}
		catch(Exception e){
			interstitial = null;
			AdUtils.log(getName() + " - Failed to initialise: " + e.getMessage());	
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError err){
			interstitial = null;
			AdUtils.log(getName() +" Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void loadInterstitial() 
	{
		try{
			// The instance is created lazily. If that initialise fails, interstitial stays null,
			// and the load is skipped because initialise has already reported the failure.
			if (interstitial == null){
				initialise();
				if (interstitial == null){
					return;
				}
			}

			AdUtils.log("InMobi interstitial loading...");
			interstitial.load();
		}
		catch(Exception e){
			// Clearing the instance here means the next loadInterstitial() call runs initialise()
			// again.
			interstitial = null;
			AdUtils.log(getName() + " - Failed to load: " + e.getMessage());	
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError err){
			interstitial = null;
			AdUtils.log(getName() +" Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public String getName() {
		return "in_mobiInt";
	}

	@Override
	public void onPause() 
	{

	}

	@Override
	public void onResume(Activity activity) 
	{

	}

	@Override
	public void show() 
	{
		try{
			// When the instance is null or isReady() is false, nothing is shown and no callback
			// fires, so the manager is not told.
			if (interstitial != null){
				AdUtils.log(getName() + " - Showing interstitial");

				if (interstitial.isReady()){
					interstitial.show();
				}
			}
		}
		catch(Exception e){
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}
		catch(OutOfMemoryError err){
			interstitial = null;
			AdUtils.log(getName() +" Out of memory");
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void onAdDismissed(InMobiInterstitial arg0) {
		AdUtils.log("InMobi onDismissInterstitialScreen");
		if (listener != null)
		{
			listener.onInterstitialDismiss();
		}
		// Dismissal is the point the manager counts as a successful view.
		mInterstitialManager.onInterstitialViewSuccess();
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial arg0) {
		if (listener != null)
		{
			listener.onInterstitialShow();
		}
	}

	@Override
	public void onAdInteraction(InMobiInterstitial arg0, Map arg1) {
		if (listener != null)
		{
			listener.onInterstitialInteract();
		}
	}

	@Override
	public void onAdLoadFailed(InMobiInterstitial arg0, InMobiAdRequestStatus arg1) {
		if (listener != null)
		{
			listener.onInterstitialFailed();
		}
		// A load failure goes to the listener first, then the manager. A failure inside
		// initialise() reaches only the manager.
		mInterstitialManager.onInterstitialViewFailed();
	}

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial arg0) {
		if (listener != null)
		{
			listener.onInterstitialLoaded();
		}
		// The listener hears of a successful load before the manager.
		mInterstitialManager.onInterstitialLoaded();
	}

	@Override
	public void onAdRewardActionCompleted(InMobiInterstitial arg0, Map arg1) {

	}

	@Override
	public void onUserLeftApplication(InMobiInterstitial arg0) {

	}

}
