/*
 * Presents a HyprMX offer for the shared HyprMXAdapter instance and reports how it ended to that
 * adapter's rewarded-video manager. onCreate shows the adapter's presentation, and HyprMXHelper
 * later turns the returned activity result into one of the listener callbacks below. Each callback
 * reports the closing events and then finishes the activity.
 */
package com.supersonic.adapters.hyprmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.api.data.Offer;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;

public class MediationHMXActivity extends Activity implements HyprMXHelper.HyprMXListener{
    private HyprMXAdapter adapter;
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = HyprMXAdapter.getInstance();
        // Without an adapter instance there is no presentation to show and no manager to notify,
        // so the activity logs and closes immediately.
        if (adapter == null) {
            SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.NATIVE,TAG + ":onCreate():Please initialize HyprMXAdapter first", 3);
            finish();
            return;
        }
        adapter.getMxPresentation().show(this);
        adapter.getRewardedVideoManager().onRewardedVideoAdOpened(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // HyprMXHelper interprets the result and calls back into this activity, which is passed as
        // the listener.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode, data, this);
    }

    /*
     * Event callbacks
     */
    @Override
    public void onOfferCompleted(Offer offer) {
        try{
            Placement placement = adapter.getPlacement();
            // The reward is reported before the close event, with the adapter's current placement.
            adapter.getRewardedVideoManager().onRewardedVideoAdRewarded(placement,adapter);
            adapter.getRewardedVideoManager().onRewardedVideoAdClosed(adapter);
        }catch (Exception e){}
        finish();
    }

    @Override
    public void onOfferCancelled(Offer offer) {
        try{
            adapter.getRewardedVideoManager().onRewardedVideoAdClosed(adapter);
        }catch (Exception e){}
        finish();
    }

    @Override
    public void onNoContentAvailable() {
        try{
            // setVideoAvailability reports whether availability actually changed, so the
            // availability event below fires only on a real change from available to unavailable.
            boolean didStatusChanged = adapter.getRewardedVideoHelper().setVideoAvailability(false);
            adapter.getRewardedVideoManager().onRewardedVideoAdClosed(adapter);
            if(didStatusChanged){
                adapter.getRewardedVideoManager().onVideoAvailabilityChanged(false,adapter);
            }
        }catch (Exception e){}
        finish();
    }

    @Override
    public void onUserOptedOut() {
        SupersonicLoggerManager.getLogger().log(SupersonicLogger.SupersonicTag.NATIVE,TAG + ":onUserOptedOut()", 2);
        try{
            adapter.getRewardedVideoManager().onRewardedVideoAdClosed(adapter);
        }catch (Exception e){}
        finish();
    }
}
