/*
 * Shows a Facebook banner view in the ad target, sized by device type and pinned to the bottom
 * centre, and serves as that view's listener. createInternal closes any earlier view and chooses
 * 728x90 dimensions for tablets or 320x50 for anything else. It turns those into pixel layout
 * params, attaches the view and asks it for an ad. onAdLoaded, onError and onAdClicked then feed
 * onAdViewSuccess, onAdViewFailed and recordClick. mAdView is the shared state: closeInternal
 * nulls it, and from then on each lifecycle method reports a failure instead of acting.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.a_2;
import com.facebook.ads.h;
import com.facebook.ads.i;
import com.facebook.ads.k;
import com.facebook.ads.l;
import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderFacebook extends AdProvider implements i{
  
    private String mApplicationKey;
    private l mAdView=null;
    boolean mPortraitOnly=false;
    private k mAdSize;
    /**
     * Banner width and height in density-independent units, turned into pixels when the layout
     * params are built.
     */
    private int mAdWidth;
    private int mAdHeight;
    private String mProviderName="facebook";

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

    public AdProviderFacebook(String applicationKey){
        mApplicationKey= applicationKey;
    }
    
    public AdProviderFacebook(String applicationKey, boolean isPortraitOnly){
        mApplicationKey= applicationKey;
        mPortraitOnly=isPortraitOnly;
    }

    
    @Override
    public void createInternal(boolean showTestAds)
    {

        try{
            if(mAdView!=null){
                closeInternal();
            }
            
            
            // Any device type other than tablet falls through to the phone dimensions.
            if(DeviceCapabilities.getDeviceType(getActivity()) =="tablet"){
                mAdSize = com.facebook.ads.k.BANNER_HEIGHT_90;
                mAdWidth=728;
                mAdHeight=90;
            }else{
                //asume phone
                mAdSize = com.facebook.ads.k.BANNER_HEIGHT_50;
                mAdWidth=320;
                mAdHeight=50;
                
       }
            
            AdUtils.log(getName() + " - onProviderCreate");
            mAdView = new com.facebook.ads.l(getActivity(), mApplicationKey, mAdSize);
            // create layout param for dx x dy pixel view
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams((int) (mAdWidth*getActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f),
                                        (int) (mAdHeight*getActivity().getApplicationContext().getResources().getDisplayMetrics().density + 0.5f));
                    
                    // The pixel size above is dp times density plus 0.5, truncated. At density 2.0
                    // a phone banner is 640x100 pixels; at 1.5 a tablet banner is 1092x135.
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    
                    mAdView.setLayoutParams (layoutParams);
            
         // set a listener
            mAdView.setAdListener(this);
            mAdView.c();//disable auto refresh
            // Added without separate params, so the layout params already set on the view, with
            // their centring and bottom rules, are the ones used.
            getAdTarget().addView(mAdView);

            // Initiate a generic request to load it with an ad

            mAdView.a();

        } catch (Exception e){
            e.printStackTrace();
            onAdViewFailed();
        }
    }
    
    @Override
    protected void closeInternal(){
        if(mAdView != null){
            //remove from parent
            getAdTarget().removeView(mAdView);
            //destroy view
            mAdView.b();
            // After this, hide, show, pause, resume and refresh each call onAdViewFailed until
            // createInternal runs again.
            mAdView=null;
        }
    }

    @Override
    public void hideInternal(){
        if(mAdView != null){
            mAdView.setVisibility(View.GONE);
        }
        else{
            onAdViewFailed();
        }
    }

    @Override
    public void showInternal(){
        if(mAdView != null){
            mAdView.setVisibility(View.VISIBLE);
        }
        else{
            onAdViewFailed();
        }
    }

    @Override
    protected void pauseInternal(){
        if(mAdView != null){
            // Pause and resume only toggle visibility, the same as hide and show; the request
            // itself is not paused.
            mAdView.setVisibility(View.GONE);
        }else{
            onAdViewFailed();
        }
    }

    @Override
    protected void resumeInternal(){
        if(mAdView!=null){
            mAdView.setVisibility(View.VISIBLE);
        }else{
            onAdViewFailed();
        }
    }

    @Override
    protected void refreshInternal(){
        if(mAdView!=null){
            mAdView.a();
        }else{
            onAdViewFailed();
        }
    }

    @Override
    public void onAdClicked(a_2 arg0)
    {
        recordClick();
        
    }

    @Override
    public void onAdLoaded(a_2 arg0)
    {
        // A load that completes after close is reported as a failure rather than ignored.
        if(mAdView!=null){
        onAdViewSuccess();
        }else{
            onAdViewFailed();
        }
        
    }

    @Override
    public void onError(a_2 arg0, h arg1)
    {
        if(mAdView != null){
            // The view is hidden before the failure is reported, so a failed banner takes no space
            // in the target.
            mAdView.setVisibility(View.GONE);
        }
        onAdViewFailed();
    }

}
