/*
 * Runs the Play services id lookup on the AsyncTask worker thread, since that call blocks and may
 * not run on the UI thread; the activity is taken from the AdManager once, at construction, and
 * serves as both the lookup context and the settings context.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

/** Reads the advertising id off the UI thread and stores it as the settings AdvertisingId and LimitedTracking (1/0). */
public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
    private final Activity mActivity;

    public AdvertisingIdTask(AdManager adManager) {
        mActivity = adManager.getActivity();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Any failure only logs, so a setting not yet written keeps whatever value it had before.
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
            ApplicationSettings.setValue(mActivity, "AdvertisingId", info.getId());
            ApplicationSettings.setValue(mActivity, "LimitedTracking", info.isLimitAdTrackingEnabled() ? "1" : "0");
        } catch (Exception e) {
            AdUtils.log("Could not get the advertising ID: " + e.getMessage());
        }
        return null;
    }
}
