// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the mediation agent.
// initRewardedVideo answers onRewardedVideoInitSuccess and tells whether a video is available,
// which it is unless the network "supersonic" is set not to fill (standin.AdNetwork);
// showRewardedVideo plays an available video to its end and rewards it, telling the listener
// each step as Supersonic does, or answers onRewardedVideoShowFail.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLoggerManager;
import com.supersonic.mediationsdk.model.Placement;

import standin.AdNetwork;

public class Supersonic {
    private RewardedVideoListener mListener;
    private boolean mAvailable;

    Supersonic() {
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) { mListener = listener; }

    public RewardedVideoListener getRewardedVideoListener() { return mListener; }

    public void setLogListener(LogListener listener) { SupersonicLoggerManager.setLogListener(listener); }

    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        AdNetwork.later(new Runnable() {
            public void run() {
                mAvailable = AdNetwork.fills("supersonic");
                if (mListener == null) return;
                mListener.onRewardedVideoInitSuccess();
                mListener.onVideoAvailabilityChanged(mAvailable);
            }
        });
    }

    public void showRewardedVideo() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (!mAvailable) {
                    mListener.onRewardedVideoShowFail(new SupersonicError(509, "No ads to show"));
                    return;
                }
                mListener.onRewardedVideoAdOpened();
                mListener.onVideoStart();
                mListener.onVideoEnd();
                mListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    public void onPause(Activity activity) { }

    public void onResume(Activity activity) { }
}
