package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.InterstitialManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public abstract class InterstitialProvider {

    /**
     * Values passed to setProviderID for mediation.
     */
    public static final int INTERSTITIAL_PROVIDER_ADMOB = 1;
    public static final int INTERSTITIAL_PROVIDER_CHARTBOOST = 2;
    public static final int INTERSTITIAL_PROVIDER_FACEBOOK = 3;
    public static final int INTERSTITIAL_PROVIDER_INNERACTIVE = 4;
    public static final int INTERSTITIAL_PROVIDER_LEADBOLT = 5;
    public static final int INTERSTITIAL_PROVIDER_MILLENNIAL = 6;
    public static final int INTERSTITIAL_PROVIDER_MOPUB = 7;
    public static final int INTERSTITIAL_PROVIDER_SMAATO = 8;
    public static final int INTERSTITIAL_PROVIDER_INMOBI = 9;


    private int mProviderID;
    private static final int INTERSTITIAL_SHOW_COUNT = 3;
    private int mShowCount = 0;
    private int mMaximumShowCount = INTERSTITIAL_SHOW_COUNT;

    //Interstitial view
    protected InterstitialManager mInterstitialManager = null;

    //Calls
    public void interstitialCreate(boolean primary){}

    public void interstitialPause() {}

    public void interstitialResume() {}

    public void interstitialClose() {}

    //We create an interface for listening to interstitial events
    protected InterstitialListener listener = null;

    public void increaseShowCount() {
        mShowCount++;
    }

    /**
     * Uses <=, so with the default limit of 3 this stays true while the count is 0 through 3. That
     * allows four shows when increaseShowCount is called once per show.
     */
    public boolean canShow() {
        return mShowCount <= mMaximumShowCount;
    }

    private void setShowLimit(int maxShow) {
        AdUtils.log("Show limit changed to " + maxShow + " for " + getName());
        mMaximumShowCount = maxShow;

    }

    /**
	 * This function will be called by activity to initialise
	 */
	public abstract void initialise();

	public abstract void loadInterstitial();
	
	/**
	 * This function will be called by activity when it's paused
	 */
	public abstract void onPause();
	
	/**
	 * This function will be called by activity when it's resumed
	 */
	public abstract void onResume(Activity activity);

    /*
       Returns the name of the provider
    */
	public abstract String getName();


    /*
        Return the provider ID for mediation
     */
    public  void setProviderID(int pid){ mProviderID = pid; }
    public int getProviderID(){ return mProviderID;}

    /*
        We call this to update the names of the providers to differentiate between back fill and primary
     */
	public void setName(String name) { }

    /**
     * Example: "admobInt" with back_fill 1 becomes "admobInt2". A value of 0 or less leaves the
     * name unchanged.
     */
    public void updateName(int back_fill){
        if(back_fill > 0) {
            setName(getName() + (back_fill + 1));
        }
    }



    /*
        Save a copy of the manager to be able to send back results
     */
    public void setManager(InterstitialManager manager){
        // Subclasses call this manager from load and ad callbacks, so it must be set before
        // loadInterstitial.
        mInterstitialManager = manager;
    }

    /*
        Display the interstitial
     */
    public void show(){}


    /*
        Create the interstitial object according to our settings
     */
    public void create(AdManager adManager) {
        // Update the limit
        IResultContainer container = adManager.getContainer();
        if (container !=  null) {
            ApplicationInfo appInfo = container.getApplicationInfo();
            if (appInfo != null) {
                // The limit is looked up by the current name, so updateName must run before create
                // for a backfill-specific limit. A value of 0 or less keeps the default of 3.
                int showLimit = appInfo.getProviderShowLimit(getName());
                if (showLimit > 0) {
                    setShowLimit(showLimit);
                } else {
                    AdUtils.log("Show limit read failed");
                }
            }
        }
        // Runs even when no container or application info is available.
        initialise();
    }



}
