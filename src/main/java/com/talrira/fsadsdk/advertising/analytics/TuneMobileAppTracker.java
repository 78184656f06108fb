package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;

import com.mobileapptracker.MobileAppTracker;

/** TUNE (MobileAppTracker) install and session tracking; a user who started the app before counts as existing. */
public class TuneMobileAppTracker {
    private final Activity mActivity;
    private final MobileAppTracker mTracker;

    public TuneMobileAppTracker(Activity activity, String advertiserId, String conversionKey, int startupCount) {
        mActivity = activity;
        mTracker = MobileAppTracker.init(activity.getApplicationContext(), advertiserId, conversionKey);
        mTracker.setExistingUser(startupCount > 1);
    }

    public void onResume() {
        mTracker.setReferralSources(mActivity);
        mTracker.measureSession();
    }
}
