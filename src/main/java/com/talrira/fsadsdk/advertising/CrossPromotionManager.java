/*
 * Decides when a cross-promotion is shown by matching incoming app events against one configured
 * placement, and records when and whether promotions were shown in preferences kept by AdManager.
 * loadCrossPromotion must run first: it creates the regular and forced promotion objects, and
 * every show path does nothing while these are still null. Those objects get this manager back as
 * their listener, so onCrossPromotionLoaded can show the regular promotion at startup and
 * onCrossPromotionShow can store its shown flag. mCurrentPlacement is the state shared by the
 * event, load and placement-setting paths.
 */
package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class CrossPromotionManager implements ICrossPromotionListener {

    private AdManager mAdManager;
    private HtmlCrossPromotionDialog mHtmlCrossPromotion;
    private ForcedHtmlCrossPromotion mForcedHtmlCrossPromotion;

    public enum CrossPromotionEvent
    {
        EVENT_GAME_COMPLETED,
        EVENT_RECORD_ACHIEVED,
        EVENT_CUSTOM_EVENT_1,
        EVENT_CUSTOM_EVENT_2,
        EVENT_CUSTOM_EVENT_3,
        EVENT_CUSTOM_EVENT_4,
        EVENT_CUSTOM_EVENT_5,
        EVENT_FORCE_SHOW_PROMOTION
    }

    public enum CrossPromotionPlacement
    {
        PLACEMENT_SHOW_ON_STARTUP,
        PLACEMENT_SHOW_AFTER_FIRST_GAME,
        PLACEMENT_SHOW_AFTER_RECORD,
        PLACEMENT_SHOW_ON_CUSTOM_EVENT1,
        PLACEMENT_SHOW_ON_CUSTOM_EVENT2,
        PLACEMENT_SHOW_ON_CUSTOM_EVENT3,
        PLACEMENT_SHOW_ON_CUSTOM_EVENT4,
        PLACEMENT_SHOW_ON_CUSTOM_EVENT5
    };

    /**
     * Set to true in onCrossPromotionLoaded; nothing in this class sets it back to false.
     */
    private boolean mHasActivePromotion = false;

    /**
     * Starts as PLACEMENT_SHOW_ON_STARTUP, so with no other setting a loaded promotion is shown as
     * soon as onCrossPromotionLoaded runs.
     */
    private CrossPromotionPlacement mCurrentPlacement;

    private CrossPromotionListener mCrossPromotionListener;

    public CrossPromotionManager(AdManager adManager, CrossPromotionListener crossPromotionListener) {
        mAdManager = adManager;
        mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP;
        mCrossPromotionListener = crossPromotionListener;
    }

    public void setCrossPromotionPlacement(CrossPromotionPlacement placement)
    {
        mCurrentPlacement = placement;
    }

    /**
     * Maps 1 to 8 onto the placements in declaration order, so 3 selects
     * PLACEMENT_SHOW_AFTER_RECORD and 8 selects PLACEMENT_SHOW_ON_CUSTOM_EVENT5. Zero, negative or
     * larger values match no case and keep the current placement.
     */
    public void setCrossPromotionPlacementInt(int placement)
    {
        switch (placement) {
            case 1:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP;
                break;
            case 2:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_FIRST_GAME;
                break;
            case 3:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_RECORD;
                break;
            case 4:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT1;
                break;
            case 5:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT2;
                break;
            case 6:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT3;
                break;
            case 7:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT4;
                break;
            case 8:
                mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT5;
                break;
        }
    }

    /**
     * Every event except EVENT_FORCE_SHOW_PROMOTION needs a matching placement. The forced case
     * does nothing until loadCrossPromotion has run, because mForcedHtmlCrossPromotion is assigned
     * only there.
     */
    public void onEvent(CrossPromotionEvent appEvent) {
        AdUtils.log("Cross promotion event " + appEvent + " received");
        switch (appEvent) {
            case EVENT_CUSTOM_EVENT_1:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT1) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_CUSTOM_EVENT_2:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT2) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_CUSTOM_EVENT_3:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT3) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_CUSTOM_EVENT_4:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT4) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_CUSTOM_EVENT_5:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT5) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_FORCE_SHOW_PROMOTION:
                if (mForcedHtmlCrossPromotion != null) {
                    mForcedHtmlCrossPromotion.showPromotion(false);
                }
                break;
            case EVENT_GAME_COMPLETED:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_FIRST_GAME) {
                    showCrossPromotion(false);
                }
                break;
            case EVENT_RECORD_ACHIEVED:
                if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_RECORD) {
                    showCrossPromotion(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call replaces both promotion objects, so a promotion loaded earlier is no longer
     * reachable from onEvent or showCrossPromotion. Both loads are started with the same
     * arguments, and the second one is read from the stored "startup_counter" preference, which is
     * 1 when it has never been stored.
     */
    public void loadCrossPromotion(final LinkListener listener)
    {
        if (mHtmlCrossPromotion != null)
        {
            mHtmlCrossPromotion = null;
        }
        mHtmlCrossPromotion = new HtmlCrossPromotionDialog(mAdManager, this, false, listener, this);

        mHtmlCrossPromotion.execute(10000L, AdManager.getPrefValueInt(mAdManager.getActivity(), "startup_counter", 1));

        mForcedHtmlCrossPromotion = new ForcedHtmlCrossPromotion(mAdManager, this, true, listener, this);
        mForcedHtmlCrossPromotion.execute(10000L, AdManager.getPrefValueInt(mAdManager.getActivity(), "startup_counter", 1));
    }

    /**
     * Only the regular promotion is shown here. The forced one is reached only through
     * EVENT_FORCE_SHOW_PROMOTION in onEvent.
     */
    private void showCrossPromotion(final boolean forceShow) {
        if (mHtmlCrossPromotion != null)
        {
            mHtmlCrossPromotion.showPromotion(forceShow);
        }
    }

    /**
     * Reads the last show time in milliseconds saved by savePromotionShowTime, or 0 if none was
     * saved. A stored value that is not a number makes Long.parseLong throw NumberFormatException.
     * When reshowHours is 0 the result is always true for any real clock value. Otherwise, with
     * reshowHours 24 the limit is 86,400,000 ms, so a promotion saved 25 hours ago returns true
     * and one saved 23 hours ago returns false.
     */
    public boolean checkIfReshowTimeHasPassed(String promoName, int reshowHours)
    {
        boolean result = false;
        String value = AdManager.getPrefValueString(mAdManager.getActivity(), getPromotionPreferenceName(promoName), "0");
        long lastShownTime = Long.parseLong(value);
        if (lastShownTime > 0 && reshowHours == 0)
        {
            result = true;
        }
        else if (System.currentTimeMillis() - lastShownTime > reshowHours*60L*60*1000)
        {
            result = true;
        }
        return result;
    }

    /**
     * Stores the time as a decimal string because checkIfReshowTimeHasPassed reads it back as a
     * string and parses it.
     */
    public void savePromotionShowTime(String promoName)
    {
        long currentTime = System.currentTimeMillis();

        String timeString = "" + currentTime;
        AdManager.setPrefValueString(mAdManager.getActivity(), getPromotionPreferenceName(promoName), timeString);
    }

    /**
     * For example, promotion "spring" is stored under "PromotionLastShown_spring", so each
     * promotion name keeps its own time.
     */
    private String getPromotionPreferenceName(String promotionName)
    {
        String result = "";
        result = "PromotionLastShown_" + promotionName;
        return result;
    }

    //ICrossPromotionListener methods

    @Override
    public void onCrossPromotionLoaded() {
        AdUtils.log("PROMO: on promo loaded, at placement " + mCurrentPlacement);

        mHasActivePromotion = true;
        if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP)
        {
            showCrossPromotion(true);
        }
    }

    public boolean hasActivePromotion()
    {
        return mHasActivePromotion;
    }

    /**
     * Reads the GUID from the forced promotion and checks whether "shown_" plus that GUID holds 1.
     * It returns false before loadCrossPromotion has run, and also when the flag was never
     * written.
     */
    public boolean hasPromotionBeenShown()
    {
        boolean result = false;
        AdUtils.log("hasPromotionBeenShown()");
        if (mForcedHtmlCrossPromotion != null) {
            String guid = mForcedHtmlCrossPromotion.getPromotionGUID();
            int showedValue = AdManager.getPrefValueInt(mAdManager.getActivity(), "shown_"+guid, 0);
            AdUtils.log("Promo not null, showed value " + showedValue);
            if (showedValue == 1)
            {
                result = true;
            }
        }
        else
        {
            AdUtils.log("promo null, returning false");
        }
        return result;
    }

    /**
     * Writes the shown flag under the regular promotion's GUID and then passes the callback on to
     * the app listener. Either step is skipped when its object is null.
     */
    public void onCrossPromotionShow() {
        AdUtils.log("onCrossPromotionShow()");
        if (mHtmlCrossPromotion != null)
        {
            String guid = mHtmlCrossPromotion.getPromotionGUID();
            AdManager.setPrefValueInt(mAdManager.getActivity(), "shown_"+guid, 1);
            AdUtils.log("promo not null, saving showed state (shown_"+guid+")");
        }
        if (mCrossPromotionListener != null)
        {
            mCrossPromotionListener.onCrossPromotionShow();
        }
    }
}
