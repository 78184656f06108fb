/*
 * Wraps a Smaato banner view as an AdProvider. The constructor picks the ad space and banner size
 * by device type, and createInternal builds, attaches and configures the view once. The pause,
 * resume, show, hide and refresh methods then act on that one view, and closeInternal detaches it.
 * Ad results come back through a receive-ad listener into onAdLoaded or onAdError, and
 * landing-page opens come back into onAdClicked; these report to the base class. Each lifecycle
 * method except closeInternal reports onAdViewFailed when the view does not exist yet, so
 * createInternal has to run first.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.smaato.soma.BannerView;
import com.smaato.soma.am;
import com.smaato.soma.ct;
import com.smaato.soma.d_2;
import com.smaato.soma.f_2;
import com.smaato.soma.g;
import com.smaato.soma.r;
import com.smaato.soma.a.a.a_2;

/**
 * Smaato ad provider
 *
 */
public class AdProviderSmaato extends AdProvider {

    /**
     * Null until createInternal runs and again after closeInternal; every lifecycle method
     * branches on it.
     */
    private BannerView mBannerView;
    /**
     * Returned by getName and replaceable through setName.
     */
    private String mProviderName = "smaato";
    private String mPublisherID;
    private String mAdSpaceID;
    private Activity mActivity;
    /**
     * Banner size in dp, 728x90 on tablets and 320x50 otherwise; createInternal converts it to
     * pixels.
     */
    private int mAdWidth;
    private int mAdHeight;
    private g mAdListener;

    /**
     * The same publisher string is used as the publisher ID on both device types; only the ad
     * space ID and the size depend on the device.
     */
    public AdProviderSmaato(Activity activity, String phonePublisherString, String phoneAdSpace, String tabletAdSpace) {

        if (DeviceCapabilities.getDeviceType(activity) == "tablet") {
            mAdSpaceID = tabletAdSpace;
            mAdWidth = 728;
            mAdHeight = 90;

        } else {
            mAdSpaceID = phoneAdSpace;
            mAdWidth = 320;
            mAdHeight = 50;
        }
        mPublisherID = phonePublisherString;
        mActivity = activity;
    }

    @Override
    public String getName() {
        return mProviderName;
    }

    @Override
    public void setName(String name) {
        mProviderName = name;
    }

    @Override
    @SuppressLint("NewApi")
    protected void createInternal(boolean requestNewAd) {
        // If we have not initialized the view yet, create it, and add it to the layout
        if (mBannerView == null) {
            // The view is created and attached only once. The layout size below converts dp to
            // pixels as dp times density plus 0.5, truncated, which rounds to nearest: 50 dp at
            // density 1.5 gives 75.5, so 75 px.
            mBannerView = new BannerView(getActivity());

            // Set the dimensions of the view
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (mAdWidth * mActivity.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f),
                    (int) (mAdHeight * mActivity.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f));
            // Center the view horizontally at the bottom of the screen
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mBannerView.setLayoutParams(params);
            // The view is added to the base class's ad target before it is configured.
            getAdTarget().addView(mBannerView);

            /* configure the banner */
            mBannerView.getAdSettings().c = d_2.DEFAULT;
            // Both IDs must be numeric strings. Long.parseLong throws NumberFormatException
            // otherwise, and the exception leaves createInternal after the view is already
            // attached.
            mBannerView.getAdSettings().f = Long.parseLong(mPublisherID);
            mBannerView.getAdSettings().g = Long.parseLong(mAdSpaceID);

            mBannerView.setScalingEnabled(false);

            // Listen for received ads
            mAdListener = new g() {
                @Override
                public final void onReceiveAd(final f_2 adDownloader, final ct returnedAd) {
                    // An ERROR status logs two values from the result and reports failure; any
                    // other status counts as a loaded ad.
                    if (returnedAd.a() == a_2.ERROR) {
                        Log.e("", returnedAd.i() + " " + returnedAd.j());
                        onAdError();
                    } else {
                        onAdLoaded();
                    }
                }
            };
            mBannerView.a(mAdListener);
            // Set the listener to watch for clicks
            mBannerView.setBannerStateListener(new r() {
                @Override
                public void onWillCloseLandingPage(am bv) {
                }

                @Override
                public void onWillOpenLandingPage(am bv) {
                    // Opening the landing page is recorded as a click, and closing it is ignored.
                    onAdClicked();
                }
            });
            // Auto reload is switched off and the animator handler's queued callbacks are cleared
            // before d(), the same sequence refreshInternal uses.
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.d();
        }
    }

    @Override
    protected void pauseInternal() {
        // Pausing hides the view and stops reloading but keeps it attached; resumeInternal only
        // makes it visible again and does not turn reload back on.
        AdUtils.log("Pausing smaato");
        if (mBannerView != null) {
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
        } else {
            onAdViewFailed();
        }
    }

    @Override
    protected void resumeInternal() {
        if (mBannerView != null) {
            AdUtils.log("resuming smaato");
            mBannerView.setVisibility(View.VISIBLE);
        } else {
            onAdViewFailed();

        }
    }

    @Override
    protected void refreshInternal() {
        if (mBannerView != null) {
            AdUtils.log("refreshing smaato");
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.d();
        } else {
            onAdViewFailed();

        }
    }

    @Override
    protected void closeInternal() {
        if (mBannerView != null) {
            // The view's children are removed and the view is detached, then the field is nulled
            // so the next createInternal builds a fresh view. When the view is already null,
            // nothing happens and no failure is reported.
            mBannerView.removeAllViews();
            getAdTarget().removeView(mBannerView);
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.setVisibility(View.GONE);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView = null;
        }
    }

    @Override
    protected void showInternal() {

        if (mBannerView != null) {
            AdUtils.log("showing smaato");
            mBannerView.setVisibility(View.VISIBLE);
        } else {
            onAdViewFailed();

        }
    }

    @Override
    protected void hideInternal() {
        if (mBannerView != null) {
            AdUtils.log("hiding smaato");
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
            // postInvalidate requests a redraw and may be called from any thread.
            mBannerView.postInvalidate();
        } else {
            onAdViewFailed();

        }
    }

    public void onAdClicked() {
        recordClick();
    }

    public void onAdLoaded() {
        // Results that arrive after closeInternal has nulled the view are not reported as loaded.
        if (mBannerView != null) {
            onAdViewSuccess();
        }
    }

    public void onAdError() {

        if (mBannerView != null) {
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
        }
        // Failure is reported even when the view is null.
        onAdViewFailed();
        Log.e("", "smaato on ad error");
    }
}
