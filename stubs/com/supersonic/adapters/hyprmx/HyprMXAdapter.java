// Stand-in for com.supersonic.adapters.hyprmx.HyprMXAdapter (Supersonic's HyprMX adapter, not
// served by Maven Central). Its presentation starts the HyprMX offer screen (action
// "com.hyprmx.android.OFFER", answered as HyprMXHelper reads it), or tells the showing activity
// that there is no content when the network "hyprmx" is set not to fill (standin.AdNetwork); its
// rewarded video manager passes the events on to Supersonic's RewardedVideoListener.
package com.supersonic.adapters.hyprmx;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import standin.AdNetwork;

public class HyprMXAdapter {
    private static final HyprMXAdapter sInstance = new HyprMXAdapter();
    private final Placement mPlacement = new Placement("DefaultRewardedVideo", "Virtual Item", 1);
    private boolean mAvailable = true;

    public static HyprMXAdapter getInstance() { return sInstance; }

    public Placement getPlacement() { return mPlacement; }

    public Presentation getMxPresentation() { return new Presentation(); }

    public Manager getRewardedVideoManager() { return new Manager(); }

    public Helper getRewardedVideoHelper() { return new Helper(); }

    public static class Presentation {
        public void show(Activity activity) {
            if (AdNetwork.fills("hyprmx")) {
                activity.startActivityForResult(new Intent("com.hyprmx.android.OFFER").setPackage(activity.getPackageName()),
                        HyprMXHelper.REQUEST_CODE);
            } else if (activity instanceof HyprMXHelper.HyprMXListener) {
                ((HyprMXHelper.HyprMXListener) activity).onNoContentAvailable();
            }
        }
    }

    public class Helper {
        /** @return whether the availability changed */
        public boolean setVideoAvailability(boolean available) {
            boolean changed = mAvailable != available;
            mAvailable = available;
            return changed;
        }
    }

    public static class Manager {
        private RewardedVideoListener listener() { return SupersonicFactory.getInstance().getRewardedVideoListener(); }

        public void onRewardedVideoAdOpened(HyprMXAdapter adapter) {
            if (listener() != null) listener().onRewardedVideoAdOpened();
        }

        public void onRewardedVideoAdClosed(HyprMXAdapter adapter) {
            if (listener() != null) listener().onRewardedVideoAdClosed();
        }

        public void onRewardedVideoAdRewarded(Placement placement, HyprMXAdapter adapter) {
            if (listener() != null) listener().onRewardedVideoAdRewarded(placement);
        }

        public void onVideoAvailabilityChanged(boolean available, HyprMXAdapter adapter) {
            if (listener() != null) listener().onVideoAvailabilityChanged(available);
        }
    }
}
