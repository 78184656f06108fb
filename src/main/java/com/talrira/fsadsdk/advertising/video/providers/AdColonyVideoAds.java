/*
 * Adapts AdColony video ads to VideoAdProvider by working directly on the SDK's shared static
 * state in ax. The constructor runs initialise, which starts background work, configures the SDK
 * once and resets the listener lists and zone map, and then registers this object as a listener.
 * Availability callbacks set mHasCampaigns, which playVideo checks before building and showing an
 * ad for the single zone. pause and resume flag the shared state and pause any playing ad views.
 * Because the state is static, a second instance replaces the first one's listeners.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.jirbo.adcolony.aa;
import com.jirbo.adcolony.al;
import com.jirbo.adcolony.as;
import com.jirbo.adcolony.at;
import com.jirbo.adcolony.au;
import com.jirbo.adcolony.av;
import com.jirbo.adcolony.aw;
import com.jirbo.adcolony.ax;
import com.jirbo.adcolony.cu;
import com.jirbo.adcolony.u;
import com.jirbo.adcolony.v;
import com.jirbo.adcolony.w;
import com.jirbo.adcolony.y;

import java.util.HashMap;

public class AdColonyVideoAds extends VideoAdProvider implements aa, av {
	
	private final static String TAG = "adcolonyVid"; 
	
	/**
	 * Written only by onAdColonyAdAvailabilityChange, so it stays false until AdColony reports
	 * availability.
	 */
	private boolean mHasCampaigns = false;
	private Activity mActivity = null;
	private String mClientOptions;
	private String mApplicationID;
	private String mZoneID;
	
	public AdColonyVideoAds(Activity activity, 
							String clientoptions, 
							String adcolonyApplicationid, 
							String adcolonyZoneid) {
		
		this.mActivity 	 = activity;
		this.mApplicationID = adcolonyApplicationid;
		this.mZoneID 		 = adcolonyZoneid; 
		this.mClientOptions = clientoptions;
		
		// initialise clears ax.U and ax.V, so this registration has to come after it or it would
		// be wiped.
		initialise(this.mActivity, 
				   this.mClientOptions, 
				   this.mApplicationID, 
				   new String[] { this.mZoneID });
		
        // Register this provider as AdColony listener
        if (!ax.U.contains(this)) ax.U.add(this);
        // The contains checks keep a repeated registration from adding the same listener twice.
        if (!ax.V.contains(this)) ax.V.add(this);
	}
	
	private void initialise(Activity a, String clientOptions, String appId, String[] zoneIds) {
		
        u.a = false;       
        
        // executeOnExecutor exists only from API 11 (Honeycomb); older devices fall back to
        // execute().
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) new y(a).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else new y(a).execute();
        
        // Clear tracked ad views
        ax.W.clear();
        
        Handler h = new Handler();
        Runnable r = new v();
        
        // Configure AdColony when not configured yet
        if (!ax.p || ax.q) {
        	
        	// Both early returns also skip the listener clearing and the zone map below; the
        	// constructor still registers this provider afterwards.
        	if (ax.h) return;
        	
        	if (appId == null) {
        		
        		ax.a("Null App ID - disabling AdColony.");
        		return;
        	}
        	
        	ax.b(a);
        	ax.c.a(clientOptions, appId, zoneIds);
        	ax.f = true;
			ax.p = true;
			// r runs once on this thread's Looper 120000 ms (two minutes) after configuration.
			h.postDelayed(r, 120000);					
        }
        
        if (ax.A == null) ax.m = true;
        
        // Clear listeners registered by a previous instance
        ax.U.clear();
        ax.V.clear();
        
        // Set up Zone Check structure & populate as unchecked
        ax.X = new HashMap<>();
        
        // Each zone id is marked false; duplicate ids collapse into one map key.
        for ( int i = 0; i < zoneIds.length; i++) {
        	
        	ax.X.put(zoneIds[i], false);
        }
	}
	
	@Override
	public boolean hasCampaigns() {
		
		return mHasCampaigns;
	}
	
	@Override
	public boolean playVideo() {
		
		// Trusts the cached flag from the availability callback and does not query the SDK here.
		if (!hasCampaigns()) {
			
			AdUtils.log("AdColony : No video ads available");
			return false;
			
		} else {
			
			as ad = new as(this.mZoneID);
			ax.S = 0;
			
	        if(ad.s)
	        {
	            cu.d.b("Show attempt on out of date ad object. Please instantiate a new ad object for each ad attempt.");
	            return true;
	        }
	        
	        ad.s = true;
	        
	        if (!ad.a()) {
	        	
	            new at(ad,ax.c);
	            ad.a = 2;
				
	        } else {
	        
		        if(ax.m) {
		        	new au(ad,ax.c);
		            ax.m = false;
		            ad.a(false);
		        } else { 
		           // Every branch after the campaign check returns true, including this one where
		           // nothing more is shown, so false only means mHasCampaigns was false.
		           return true;
		        }
		        
		        ax.z = ad;
		        
		        ax.c.a(ad);
		        
		        if(ad.q)
					ad.a("Confirmation");
				else
					ad.b(true);
	        }
		}
		
		return true;
	}
	
	@Override
	public void pause() {
		
		cu.c.b("[ADC] AdColony pause called.");
	        
        ax.k = true;        

        al adView = null;
        
        // Mark All Ad Objects as paused
        for ( int i = 0; i < ax.W.size(); i++ ) {

        	// Null entries in ax.W are skipped; for the others r is set to true, and O is paused
        	// only while playing with m and n both false, after the "video_paused" event is sent.
        	if ( ax.W.get(i) != null) {
        	
	            adView = (al)ax.W.get(i);
	            adView.r = true;
	            
	            if(adView.O != null)
                {
                    if(!adView.m && adView.O.isPlaying())
                    {
                        if(ax.m)
                            adView.E.setVisibility(View.VISIBLE);
                        
                        if(!adView.m && adView.O != null && adView.O.isPlaying() && !adView.n)
                        {
                            ax.c.d.a("video_paused", null, adView.z);
                            adView.O.pause();
                        }
                    } 
                }

            }
        }
        
	}

	@Override
	public void resume(Activity activity) {
		
		this.mActivity = activity;
		
		Activity a = this.mActivity;
		
		cu.c.b("[ADC] AdColony resume called.");

	    ax.k = false;
	    ax.a(a);

	    ax.j = false;
	    
	    // A null activity sets ax.h, which makes a later initialise return early whenever it
	    // enters the configuration branch.
	    if(a == null)
        {
            cu.d.b("Activity reference is null. Disabling AdColony.");
            ax.h = true;
            return;
        }
	    
	    new Thread(new w(a)).start();
	    
        ax.u_2 = false;
	}

	@Override
	public String getName() {
		
		return TAG;
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean av, String zone)
    {
        // The zone argument is not checked, so a change for any zone overwrites the single flag.
        mHasCampaigns = av;
        
        AdUtils.log("Availability changed: " + av);
    }

	@Override
	public void onAdColonyV4VCReward(aw reward) {
		
		
		// mVideoAdListener is used without a null check, so it must be set before any reward
		// arrives.
		if(reward.a)
			mVideoAdListener.onAdViewed();
		else
			mVideoAdListener.onAdFailed();
	}
	
	
}
