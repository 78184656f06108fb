package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provider for the Google AdMob advertising providers.
 */
@SuppressLint("NewApi")
public class AdProviderAdmob extends AdProvider
{
     AdView mAdView=null;
    
    private String deviceId="";

    private String mProviderName="admob";

    private String mAdmobPubId="";
    @Override
    public String getName()
    {
        return mProviderName;
    }

    @Override
    public void setName(String newName)
    {
        mProviderName=newName;
    }

    //List that describes banner sizes
    private List bannerSizesMap = new ArrayList<BannerSizes>(
                    Arrays.asList(BannerSizes.BANNER_728X90, BannerSizes.BANNER_468X60, BannerSizes.BANNER_320X50));

    
    public AdProviderAdmob(String admobPubId){
         mAdmobPubId=admobPubId;
    }
    
    
    public AdProviderAdmob(String admobPubId, AdSize adSize){
        mAdmobPubId=admobPubId;
    }
    
    public AdProviderAdmob(String admobPubId, String devId)
    {
        mAdmobPubId=admobPubId;
        deviceId=devId;
    }
    
    
    @Override
    public void createInternal(boolean showAd)
    {

        try{
            mAdView = new AdView(getActivity());
            mAdView.setAdUnitId(mAdmobPubId);
            mAdView.setAdListener(new AdListener(this,getAdManager()));
            BannerSizes devSlot = getOptimalSlotSize(getActivity(), bannerSizesMap);
            
            AdUtils.log("Optimal banner size for Admob is "+devSlot);
            AdSize usedSize=BannerSizes.toAdSize(devSlot);
            AdUtils.log("AdMob banner size actual "+usedSize);
            mAdView.setAdSize(usedSize);
            mAdView.setBackgroundColor(Color.TRANSPARENT);

            com.google.android.gms.ads.AdRequest adRequest;
            if(!deviceId.equalsIgnoreCase("")){
            adRequest= new com.google.android.gms.ads.AdRequest.Builder()
            .addTestDevice(deviceId).build();
            } else{
                adRequest= new com.google.android.gms.ads.AdRequest.Builder()
                .build();
            }
            
            //Load Ad
            mAdView.loadAd(adRequest);
            //add ad to view
            getAdTarget().addView(mAdView,adParams);
            mAdView.setVisibility(View.INVISIBLE);

            AdUtils.log(getName()+" - onProviderCreate");
        }
        catch (Exception e){
            AdUtils.log("Error initialising AdMob provider: "+e.getMessage());
            onAdViewFailed();
        }
    }

    

    @Override
    public void hideInternal()
    {
        if (mAdView != null)
        {
            mAdView.setVisibility(View.GONE);
            mAdView.setEnabled(false);
        }
        else
        {
            AdUtils.log("Can't hide admob, view null");
        }

    }

    @Override
    public void showInternal()
    {
        if (mAdView != null)
        {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setBackgroundColor(Color.TRANSPARENT);
            mAdView.requestLayout();
            mAdView.setEnabled(true);
            AdUtils.log("admob - Show ad");
        }
        else
        {
            onAdViewFailed();
            AdUtils.log("Can't show admob, view null");
        }
    }



    @Override
    protected void closeInternal()
    {
        if (mAdView != null)
        {
            
            getAdTarget().removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
        else
        {
            AdUtils.log("Can't close admob, view is null");
        }

    }
    
    @Override
    public void pauseInternal()
    {
        if (mAdView != null)
        {
            AdUtils.log("Pausing Google AdMob");
            mAdView.pause();
            hide();
        }
        else
        {
            onAdViewFailed();
            AdUtils.log("Can't pause admob, view null");
        }

    }



    @Override
    protected void resumeInternal()
    {
        if (mAdView != null)
        {
            AdUtils.log("Admob resume");
            mAdView.resume();
            showInternal();
        }
        else{
            onAdViewFailed();
            AdUtils.log("Can't resume admob, view null");
        }
    }

    @Override
    protected void refreshInternal()
    {
        
        
        
    }

    /**
     *  {@link #onAdLoaded()} method will be called when an ad is successfully downloaded and displayed in an {@link AdView}.
     *  <p>
     *  {@link #onAdFailedToLoad(int)} method will be called when an ad fails to download. Refer to {@link AdProvider.AdRequestErrors} for error constants.
     *  <p>
     *  {@link #onAdOpened()} method will be called when an ad opens a new {@link Activity} because of a clicked ad view.  In response, you may stop animations or save state.
     *  This method is also a good place to implement tracking of app events.
     *  <p>
     *  {@link #onAdClosed()} method will be called when a user is about to close out of an {@link Activity} opened by an ad. Use this to resume or re-start paused animations, video, et cetera.
     *  <p>
     *  {@link #onAdLeftApplication()} method will be called when an ad opens an {@link Activity} and takes the user outside the application.
     *  Tracking application exits can be helpful in understanding how often users defect to other applications via ads.
     *  
     */
    public static class AdListener extends com.google.android.gms.ads.AdListener
    {
        final AdProviderAdmob provider;
        private AdManager adManager;
        public AdListener(AdProviderAdmob admobAdProviderAdmob,  AdManager adManager )
        {
            super();
            provider=admobAdProviderAdmob;
            this.adManager=adManager;
        }

        @Override
        public void onAdFailedToLoad(int errorCode){
           
           if(provider.mAdView==null){
                AdUtils.log("Can't onAdFailedToLoad admob, view is null");
            }else{
           AdUtils.log("admob Ad failed to load with error code: " + AdProvider.AdRequestErrors.fromInteger(errorCode));
            provider.onAdViewFailed();
           }
        }
        
        @Override
        public void onAdLoaded(){
            super.onAdLoaded();
            
            if(provider.mAdView==null){
                AdUtils.log("Can't load admob ad, view is null");
                provider.hide();
            } else{
                provider.onAdViewSuccess();
               adManager.trackPageView("adreceived/admob");
            }
        }
        
        @Override
        public void onAdLeftApplication(){
            AdUtils.log("Adbmob left application...");
        }
        
        @Override
        public void onAdOpened(){
            AdUtils.log("Admob - ad opened");
            provider.recordClick();
        };
        
        @Override
        public void onAdClosed(){
            super.onAdClosed();
        }
    }
}
