/*
 * Wraps an InMobi banner as an ad provider. The constructors initialise the InMobi SDK with the
 * account id and keep the banner key. createInternal builds a banner sized to the best slot, adds
 * it bottom-centred to the ad target, and starts loading with a 60-second auto refresh. The SDK
 * then reports back through the BannerAdListener methods, which signal success, failure or clicks
 * to the base class. Lifecycle calls show or hide the banner, switch refresh on or off, and report
 * failure when no banner exists.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdProviderInMobi extends AdProvider implements InMobiBanner.BannerAdListener
{
    private String mProviderName = "in_mobi";
    private String mInMobiId;
    private InMobiBanner mBanner = null;

    public AdProviderInMobi(Activity activity, String inMobiAccountId, String inMobiBannerKey) {
        // The banner key is parsed only in createInternal, as a long placement id; a non-numeric
        // key fails there.
        mInMobiId = inMobiBannerKey;
        InMobiSdk.init(activity, inMobiAccountId);
    }

    /**
     * Same as the other constructor, but also sets the inherited portraitOnly flag.
     */
    public AdProviderInMobi(Activity activity, String inMobiAccountId, String inMobiBannerKey, boolean portraitOnly) {
        mInMobiId = inMobiBannerKey;
        this.portraitOnly = portraitOnly;
        InMobiSdk.init(activity, inMobiAccountId);
    }

    @Override
    public String getName() {
        return this.mProviderName;
    }

    @Override
    public void setName(String name) {
        this.mProviderName = name;
    }

    /**
     * Candidate sizes passed to getOptimalSlotSize, largest first.
     */
    private List bannerSizesMap = new ArrayList<>(Arrays.asList(
            BannerSizes.BANNER_728X90,
            BannerSizes.BANNER_468X60,
            BannerSizes.BANNER_320X50
    ));

    @Override
    public void createInternal(boolean recreateViews)
    {
        // createDone becomes true only once load() has been called without an exception.
        createDone = false;

        int bannerWidth = 320;
        int bannerHeight = 50;
        try
        {
            AdUtils.log(getName() + " - onProviderCreate");

            BannerSizes optimalBannerSize = getOptimalSlotSize(this.getActivity(), bannerSizesMap);

            // Maps the chosen size to its dp dimensions; any value without a case keeps the 320x50
            // defaults.
            switch (optimalBannerSize)
            {
                case BANNER_728X90: bannerWidth = 728; bannerHeight = 90; break;
                case BANNER_468X60: bannerWidth = 468; bannerHeight = 60; break;
                case BANNER_300X250: bannerWidth = 300; bannerHeight = 250; break;
                case BANNER_320X50: bannerWidth = 320; bannerHeight = 50; break;
                case BANNER_120X600: bannerWidth = 120; bannerHeight = 600; break;
            }

            // Converts dp to pixels, rounded to the nearest pixel: 320 dp at density 1.5 is 480.5,
            // truncated to 480, and 50 dp is 75.5, giving 75.
            bannerWidth = (int) (bannerWidth * this.getActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
            bannerHeight = (int) (bannerHeight * this.getActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);

            AdUtils.log("Pixel values " + bannerWidth + " x " + bannerHeight);
            AdUtils.log("InMobi banner size optimal set to " + optimalBannerSize);

            AdUtils.log("inmobi ID: " + Long.valueOf(mInMobiId));
            // Long.valueOf throws NumberFormatException for a non-numeric key, and the catch below
            // treats it as a load failure.
            mBanner = new InMobiBanner(getActivity(), Long.valueOf(mInMobiId));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Add listener
            mBanner.setListener(this);
            AdUtils.log(getName() + " - Called load ad");
            // load() call will start loading an ad asynchronously
            getAdTarget().addView(mBanner, lp);
            // Refresh every 60 seconds; pause and hide set -1 to stop it, and show and resume set
            // it back to 60.
            mBanner.setRefreshInterval(60);
            mBanner.setEnableAutoRefresh(true);
            mBanner.load();

            AdUtils.log("Called Load done");

            createDone = true;
        }
        catch(Exception e)
        {
            // Dropping the banner makes later show, hide, pause and resume calls report failure.
            mBanner = null;
            AdUtils.log(getName() + " "  + e.getMessage());
            onAdViewFailed();
        } catch (OutOfMemoryError e)
        {
            // Running out of memory while building the view is handled like any other failure.
            mBanner = null;
            AdUtils.log(getName() + " Out of memory");
            onAdViewFailed();
        }
    }

    @Override
    protected void closeInternal() {
        if (mBanner != null) {
            mBanner.setVisibility(View.GONE);
            getAdTarget().removeView(mBanner);
            mBanner.setListener(null);
            mBanner = null;
        }
    }

    @Override
    protected void resumeInternal() {
        AdUtils.log("InMobi RESUME");
        if (mBanner != null) {
            mBanner.setVisibility(View.VISIBLE);
            mBanner.setRefreshInterval(60);
        } else {
            AdUtils.log("InMobi banner is null can't resume");
            onAdViewFailed();
        }
    }

    @Override
    public void pauseInternal() {
        AdUtils.log("InMobi PAUSE");
        if (mBanner != null) {
            mBanner.setVisibility(View.GONE);
            mBanner.setRefreshInterval(-1);
        } else {
            onAdViewFailed();
            AdUtils.log("Can't pause inmobi, view null");
        }
    }

    @Override
    public void showInternal() {
        AdUtils.log("InMobi SHOW");
        if (mBanner != null) {
            mBanner.setVisibility(View.VISIBLE);
            mBanner.setRefreshInterval(60);
        } else {
            AdUtils.log("Can't show inmobi, view null");
            onAdViewFailed();
        }
    }

    @Override
    public void hideInternal() {
        AdUtils.log("InMobi HIDE");
        if (mBanner != null) {
            mBanner.setVisibility(View.GONE);
            mBanner.setRefreshInterval(-1);
        } else {
            onAdViewFailed();
            AdUtils.log("Can't hide inmobi, view null");
        }
    }

    @Override
    protected void refreshInternal() {

    }

    // --------- BEGIN LISTENER METHODS ------- //

    @Override
    public void onAdLoadSucceeded(InMobiBanner banner) {
        // The banner may already be gone after closeInternal; a late success is then reported as a
        // failure.
        if (mBanner == null) {
            AdUtils.log("Can't load inmobi ad, view is null");
            onAdViewFailed();
        } else {
            AdUtils.log("INMOBI loaded successfully");
            this.onAdViewSuccess();
            this.trackPageView("adreceived/inmobi");
        }
    }

    @Override
    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
        AdUtils.log("Banner ad failed to load with error: " + status.getMessage());
        // Tear down the banner before reporting the failure.
        close();
        onAdViewFailed();
    }

    @Override
    public void onAdDisplayed(InMobiBanner banner) {
        AdUtils.log("inmobi Ad displayed");
    }

    @Override
    public void onAdDismissed(InMobiBanner banner) {
        AdUtils.log("inmobi Ad dismissed");
    }

    @Override
    public void onAdInteraction(InMobiBanner banner, Map<Object, Object> objectObjectHashMap) {
        // An interaction is tracked under the received page name and counted through recordClick.
        this.trackPageView("adreceived/inmobi");
        this.recordClick();
    }

    @Override
    public void onUserLeftApplication(InMobiBanner banner) {
        AdUtils.log("inmobi Ad left app");
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> objectObjectHashMap) {
        AdUtils.log("inmobi Ad action reward");
    }
}
