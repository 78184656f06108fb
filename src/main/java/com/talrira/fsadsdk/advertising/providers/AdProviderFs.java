/*
 * Shows the SDK's own house-ad campaigns in a single ImageView and rotates through a campaign list
 * on a countdown. Creation builds the view, starts a loader task and reads each campaign's show
 * count from shared preferences. start() then receives the list, and showAd() walks it from
 * campaignIndex, skipping campaigns that are capped, need more app starts, or are refused by the
 * link listener. The chosen campaign's image is fetched on a background task, a click listener is
 * attached, its show count is saved, and a CountDownTimer is started whose finish advances
 * campaignIndex and calls showAd() again. campaignIndex, timeLeft and ctimer are shared by the
 * timer, the click handler and the lifecycle methods.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.LinkListener;
import com.talrira.fsadsdk.advertising.providers.Talrira.Campaign;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdProviderFs extends AdProvider {
    private String mProviderName = "talrira";

    public AdProviderFs(LinkListener listener) {
        mLinkListener = listener;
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
     * Name of the private preferences file that holds the "ignore" string of campaign show counts.
     */
    static final String APPRELEASE_DATAFILE = "ignored_ads";

    String mIgnoreList = "";
    ImageView mImageView = null;
    String clickLink = "";
    Drawable mRetrievedImage = null;
    /**
     * Maps a campaign identifier (String) to how many times it has been shown (Integer);
     * buildIgnoreList loads it and writeIgnoredAds saves it after every show.
     */
    HashMap shownCampaigns = new HashMap();
    List campaigns = new ArrayList();
    /**
     * Position in campaigns of the ad being shown. It only ever increases, on timer finish, on
     * close, or when showAd skips a campaign, so once it passes the end showAd reports failure.
     */
    int campaignIndex = 0;
    int showCount = 0;

    /**
     * Display period for the countdown in ms. A campaign's own display time overwrites it, and
     * campaigns without one keep whatever the previous campaign set.
     */
    long refreshTimeInMs = 60000;
    /**
     * Milliseconds left on the running countdown, updated on each tick so resumeInternal can
     * restart from where pauseInternal stopped.
     */
    long timeLeft = 0;

    TalriraAdLoader mLoader = null;

    CountDownTimer ctimer = null;

    LinkListener mLinkListener = null;

    /**
     * Click handler bound to one campaign. It lets the link listener intercept the link, otherwise
     * opens it with ACTION_VIEW, then reports the click to the server and moves to the next
     * campaign after half a second.
     */
    static class TalriraAdClickListener implements View.OnClickListener {
        final AdProviderFs provider;
        private AdManager adManager;
        private Campaign campaign;

        public TalriraAdClickListener(AdProviderFs provider, AdManager adManager, Campaign campaign) {
            this.provider = provider;
            this.adManager = adManager;
            this.campaign = campaign;
        }

        @Override
        public void onClick(View view) {
            try {
                adManager.trackPageView("adclicked/talrira");
                // Test if link overridden before passing to ad platform
                boolean clickIntercept = false;

                if (provider.mLinkListener != null) {
                    clickIntercept = provider.mLinkListener.clickAdWithLink(campaign.getClickLink());
                }

                if (!clickIntercept) {
                    // We are allowed to use parent app to open
                    // the uri -- this just routes it to a browser
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getClickLink()));
                    provider.getActivity().startActivity(viewIntent);
                }

                AdManager adMan = provider.getAdManager();
                String country = provider.getActivity().getResources().getConfiguration().locale.getCountry();
                String platform = adMan.getPlatformName();

                String advIncrementUrl =
                    ApiHelper.getAdIncrementUrl(adManager.getBaseAddress(), campaign.getGuid(), country, platform, adManager.getAdditionalParameters());

                // Fire the click-count request; any exception here or above is only printed, and
                // the timer switch below still runs.
                HttpUtils.callUrl(advIncrementUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replace the display countdown with a 500 ms one whose onFinish advances
            // campaignIndex and calls showAd, so a click moves on to the next campaign.
            provider.stopTimer();
            provider.startCountdown(500);
        }
    }

    @Override
    public void createInternal(boolean recreateViews) {
        try {
            // mImageView is created first because showAd and DownloadImageTask write into it.
            constructView();
            mLoader = new TalriraAdLoader(this);
            mLoader.execute(this.getAdManager());
            buildIgnoreList();

        } catch (Exception ae) {
            AdUtils.log(getName() + " - failed onProviderCreate");
            stopTimer();
            onAdViewFailed();
        }
    }

    /**
     * Parses the stored "id:count,id:count," string into shownCampaigns; for example "a:2,b:1,"
     * gives {a=2, b=1}, since split drops the trailing empty piece. An empty or malformed string
     * throws inside the loop (no ":" part, or a non-number), and the catch resets to an empty map,
     * discarding any entries already parsed.
     */
    void buildIgnoreList() {
        try {
            SharedPreferences prefs = this.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
            mIgnoreList = prefs.getString("ignore", "");
            String[] spl1 = mIgnoreList.split(",");

            for (final String v : spl1) {
                String[] spl2 = v.split(":");
                shownCampaigns.put(spl2[0], Integer.parseInt(spl2[1]));
            }
        } catch (Exception ex) {
            shownCampaigns = new HashMap();
        }
    }

    void constructView() {
        mImageView = new ImageView(this.getActivity());

        float scale = this.getActivity().getResources().getDisplayMetrics().density;
        // Calculate the optimal size for this ad slot (SPEC SIZES)
        float dimen[] = getOptimalSlotSize();
        AdUtils.log(getClass().getName() + " - onProviderCreate");

    }

    /**
     * Blocks a campaign only when its recorded show count exceeds getMaxShowTimes, or when the app
     * start count is below the campaign's start count. With a max of 3, a count of 3 still allows
     * a show and a count of 4 blocks it. Any exception allows the campaign.
     */
    private boolean canShowCampaign(Campaign c) {
        boolean canShow;

        try {
            // Campaign already shown more often than allowed
            if (shownCampaigns.get(c.getIdentifier()) != null
                    && ((Integer)shownCampaigns.get(c.getIdentifier())).intValue() > c.getMaxShowTimes()) {
                canShow = false;
            } else {
                // Only show once the app has been started often enough
                canShow = this.getAdManager().getStartUpCount() >= c.getStartCount();
            }
        } catch (Exception e) {
            AdUtils.log("Exception in canShowCampaign: " + e.getClass() + " " + e.getMessage() + " " + e.getCause());
            canShow = true;
        }

        return canShow;
    }

    /**
     * Starting at campaignIndex, picks the first campaign that passes canShowCampaign and the link
     * listener's canShowAdWithLink, advancing the index past rejected ones. The chosen campaign's
     * index is left unchanged until the countdown or close moves it. If the list is null, empty or
     * exhausted, or nothing qualifies, the timer is stopped and onAdViewFailed is called.
     */
    public void showAd() {
        if (this.campaigns != null && this.campaigns.size() > 0 && this.campaignIndex < this.campaigns.size()) {
            try {
                boolean showCampaign = false;
                // One task is created per call, and it runs at most once because the loop ends as
                // soon as a campaign is chosen.
                DownloadImageTask d = new DownloadImageTask(this, mImageView);
                while (!showCampaign && campaignIndex < campaigns.size()) {
                    String clickLink = ((Campaign)campaigns.get(campaignIndex)).getClickLink();

                    showCampaign = (canShowCampaign((Campaign)campaigns.get(campaignIndex)) &&
                            (mLinkListener == null || mLinkListener.canShowAdWithLink(clickLink)));

                    if (showCampaign) {
                        d.execute((Campaign)this.campaigns.get(campaignIndex));
                        this.trackPageView("adreceived/talrira");
                        // Add listener for click etc
                        mImageView.setOnClickListener(new TalriraAdClickListener(this, getAdManager(), (Campaign)campaigns.get(campaignIndex)));
                        // Integer.MIN_VALUE marks a campaign without its own display time. A value
                        // in seconds becomes ms, so 30 gives 30000.
                        if (((Campaign)campaigns.get(campaignIndex)).getDislayTime() != Integer.MIN_VALUE) {
                            this.refreshTimeInMs = ((Campaign)campaigns.get(campaignIndex)).getDislayTime() * 1000;
                        }

                        // Auto refresh
                        this.startCountdown(this.refreshTimeInMs);

                        Campaign shown = (Campaign)campaigns.get(campaignIndex);
                        Integer shownTimes = (Integer)shownCampaigns.get(shown.getIdentifier());
                        // Count the show and save it at once, so the cap in canShowCampaign holds
                        // across app restarts.
                        shownCampaigns.put(shown.getIdentifier(), shownTimes == null ? 1 : shownTimes.intValue() + 1);
                        writeIgnoredAds();
                    } else {
                        campaignIndex++;
                    }
                }

                if (!showCampaign) {
                    AdUtils.log(this.getClass().getName() + " - no more valid campaigns available");
                    stopTimer();
                    onAdViewFailed();
                }
            } catch (Exception e) {
                AdUtils.log(this.getClass().getName() + " - " + e.getMessage());
                stopTimer();
                onAdViewFailed();
            }
        } else {
            AdUtils.log(this.getClass().getName() + " - Calling ad failed");
            stopTimer();
            onAdViewFailed();
        }
    }

    /**
     * Downloads the chosen campaign's image off the main thread, then on the main thread places it
     * in the ImageView and reports the serve. A null bitmap stops the timer and reports failure
     * instead.
     */
    static class DownloadImageTask extends AsyncTask<Campaign, Void, Bitmap> {
        final AdProviderFs provider;

        Campaign campaign = null;

        ImageView bmImage;

        public DownloadImageTask(AdProviderFs provider, ImageView bmImage) {
            this.provider = provider;
            this.bmImage = bmImage;
        }

        /**
         * Keeps the campaign for onPostExecute. Returns null if the request or the decoding fails,
         * and closes the stream and disconnects HTTP connections either way.
         */
        protected Bitmap doInBackground(Campaign... parameters) {
            Bitmap mIcon11 = null;
            try {
                campaign = parameters[0];
                String url = parameters[0].getAdImage();
                AdUtils.log("Calling ad image: " + url);
                java.net.URLConnection conn = new java.net.URL(url).openConnection();
                InputStream in = null;
                try {
                    in = conn.getInputStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (conn instanceof java.net.HttpURLConnection) {
                        ((java.net.HttpURLConnection) conn).disconnect();
                    }
                }
            } catch (Exception e) {
                AdUtils.log("Error getting ad image: " + e.getMessage());
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
                String country = provider.getActivity().getResources().getConfiguration().locale.getCountry();
                AdManager adMan = provider.getAdManager();
                String platform = adMan.getPlatformName();
                try {
                    String advertImgUrl = ApiHelper.getAdvertImageUrl(adMan.getBaseAddress(),
                            campaign.getGuid(),
                            campaign.getAdImage(),
                            country,
                            platform, adMan.getAdditionalParameters());

                    // Serve-count request, sent only after the image is shown; its failure is
                    // logged and does not affect the displayed ad.
                    HttpUtils.callUrl(advertImgUrl);
                } catch (Exception e) {
                    AdUtils.log("Could not increment advert serve count");
                }
            } else {
                provider.stopTimer();
                provider.onAdViewFailed();
            }
        }
    }

    /**
     * Serialises shownCampaigns into the "id:count," form that buildIgnoreList reads, and commits
     * it synchronously. Every key is cast to String.
     */
    private void writeIgnoredAds() {
        String writeCall = "";
        for (Object value : shownCampaigns.keySet()) {
            String curr = (String) value;
            writeCall = writeCall + curr + ":" + shownCampaigns.get(curr) + ",";
        }

        SharedPreferences pref = this.getActivity().getSharedPreferences(APPRELEASE_DATAFILE,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ignore", writeCall);
        editor.commit();
    }

    /**
     * Tries 728x90, 468x60 and 320x50 dp, each scaled by density, against the display's
     * widthPixels and heightPixels. Each fitting size overwrites the result, so the last fitting
     * one wins. At density 2 on 1080x1920, 728 gives 1456 > 1080 and fails, 468 gives 936 and
     * fits, and 320 gives 640 and fits, so 320x50 is returned. Any exception returns the 320x50
     * default.
     */
    private float[] getOptimalSlotSize() {
        float[] defaultReturn = new float[]{320.0f, 50.0f};

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double density = (double)metrics.density;

            double heightInPixels = (double)metrics.widthPixels;
            double widthInPixels = (double)metrics.heightPixels;

            float[][] sizes = new float[][] { {0.0f, 728.0f, 90.0f}, {1.0f, 468.0f, 60.0f}, {2.0f, 320.0f, 50.0f} };
            for (int i = 0; i < 3; i++) {
                int sizeWidth = (int)sizes[i][1];
                int sizeHeight = (int)sizes[i][2];

                if (((double)sizeWidth * density <= heightInPixels) && ((double)sizeHeight * density <= widthInPixels)) {
                    AdUtils.log("Size = " + sizes[i][1]);
                    defaultReturn[0] = sizes[i][1];
                    defaultReturn[1] = sizes[i][2];
                }
            }
        } catch (Exception e) {
            // Something went wrong, return default
        }
        return defaultReturn;
    }

    /**
     * Cancels the countdown if one exists. ctimer itself is kept, and a later startCountdown
     * replaces it.
     */
    final void stopTimer() {
        try {
            if (ctimer != null) {
                ctimer.cancel();
            }
        } catch (Exception e) {
            AdUtils.log("Error stopping timer: " + e.getMessage());
        }
    }

    @Override
    public void pauseInternal() {
        AdUtils.log(getClass().getName() + ": Pausing ad");
        try {
            // Cancels the countdown but keeps timeLeft, which resumeInternal uses to restart it.
            if (ctimer != null) {
                ctimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void refreshInternal() {

    }

    @Override
    protected void resumeInternal() {
        AdUtils.log(getClass().getName() + ": Resuming ad");
        // Restarts the countdown with the remaining milliseconds recorded by onTick.
        this.startCountdown(this.timeLeft);
    }

    @Override
    protected void closeInternal() {
        try {
            // Advancing first makes the next showAd skip the closed campaign.
            campaignIndex++;
            if (ctimer != null) {
                ctimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void hideInternal() {
        if (mImageView != null) {
            mImageView.setVisibility(View.GONE);
        } else {
            AdUtils.log("Cannot hide FS provider, view null");
        }
    }

    @Override
    public void showInternal() {
        if (mImageView != null) {
            mImageView.setVisibility(View.VISIBLE);
        } else {
            AdUtils.log("Cannot show FS provider, view null");
        }
    }

    /**
     * Starts a timer of the given ms that ticks every second. On finish it advances campaignIndex
     * and shows the next campaign, and that starts a new countdown, which forms the rotation loop.
     */
    void startCountdown(long time) {
        ctimer = new CountDownTimer(time, 1000) {
            public void onTick(long mil) {
                timeLeft = mil;
            }

            public void onFinish() {
                timeLeft = 0;
                campaignIndex++;
                showAd();
            }
        }.start();
    }

    /**
     * Receives the campaign list and shows from the current campaignIndex, which is not reset
     * here.
     */
    public void start(List retrievedCampaigns) {
        AdUtils.log("Campaigns retrieved; Showing Ads");
        this.campaigns = retrievedCampaigns;
        showAd();
    }
}
