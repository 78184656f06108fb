// Stand-in for com.inmobi.ads.InMobiBanner (InMobi SDK 6, not served by Maven Central): a banner
// view. load() answers onAdLoadSucceeded, or onAdLoadFailed (no fill) when the network "inmobi" is
// set not to fill (standin.AdNetwork).
package com.inmobi.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Map;

import standin.AdNetwork;

public class InMobiBanner extends FrameLayout {
    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private BannerAdListener mListener;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
    }

    public void setListener(BannerAdListener listener) { mListener = listener; }

    public void setRefreshInterval(int seconds) { }

    public void setEnableAutoRefresh(boolean enabled) { }

    public void load() {
        AdNetwork.later(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (AdNetwork.fills("inmobi")) mListener.onAdLoadSucceeded(InMobiBanner.this);
                else mListener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("NO_FILL"));
            }
        });
    }
}
