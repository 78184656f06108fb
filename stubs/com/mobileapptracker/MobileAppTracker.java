// Stand-in for com.mobileapptracker.MobileAppTracker (TUNE SDK, not served by Maven Central):
// install and session measurement; each measured session goes to the device log under the tag
// "MobileAppTracker".
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static MobileAppTracker sInstance;
    private final String mAdvertiserId;
    private boolean mExistingUser;
    private String mReferrer = "";

    private MobileAppTracker(String advertiserId) { mAdvertiserId = advertiserId; }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) sInstance = new MobileAppTracker(advertiserId);
        return sInstance;
    }

    public void setExistingUser(boolean existingUser) { mExistingUser = existingUser; }

    public void setReferralSources(Activity activity) {
        mReferrer = activity.getCallingPackage() == null ? "" : activity.getCallingPackage();
    }

    public void measureSession() {
        Log.i("MobileAppTracker", "session of advertiser " + mAdvertiserId + (mExistingUser ? ", existing user" : ", new user")
                + (mReferrer.length() > 0 ? ", referred by " + mReferrer : ""));
    }
}
