/*
 * Shows an Amazon AdLayout banner inside the ad target supplied by the AdProvider base class, and
 * acts as that layout's own listener. createInternal checks the application key, builds the
 * layout, adds it with adParams and requests an ad. The callbacks below then report back through
 * onAdViewSuccess or onAdViewFailed. The adView field is the shared state: the callbacks and the
 * lifecycle methods check it for null, so a result that arrives after closeInternal has cleared it
 * is not reported.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.aa;
import com.amazon.device.ads.aj;
import com.amazon.device.ads.aq;
import com.amazon.device.ads.bc;
import com.amazon.device.ads.bp;
import com.amazon.device.ads.de;
import com.amazon.device.ads.dm;
import com.amazon.device.ads.gh;
import com.amazon.device.ads.gt;
import com.amazon.device.ads.hj;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderAmazon extends AdProvider implements aq 
{

	private AdLayout adView;
        boolean portraitOnly=false;
	
	private String mProviderName = "amazon";

	@Override
	public String getName()
	{
		return mProviderName;
	}

	@Override
	public void setName(String newName)
	{
		mProviderName = newName;
	}

	private String appKey;

	public AdProviderAmazon(String appKey)
	{
		this.appKey = appKey;
	}

        public AdProviderAmazon(String appKey, boolean portraitOnly)
        {
                this.appKey = appKey;
                this.portraitOnly=portraitOnly;
        }

        @Override
    public void createInternal(boolean showAd)
    {

    	// Any exception thrown during setup, including the empty-key check below, is caught,
    	// printed and turned into onAdViewFailed, so a bad key never reaches the caller.
    	try {
			//try closing to be sure
			if(adView != null)
			{
				// Closing an existing layout first keeps repeated create calls from leaving a
				// second banner in the ad target.
				closeInternal();
			}
    		AdUtils.log(getName() + " - onProviderCreate");
			String applicationKey = appKey;
	        gh configuration = de.i().c();
	
	        // Ensure that the application key is not null
	        if (applicationKey == null || applicationKey.length() == 0)
	        {
	            throw new IllegalArgumentException("Application Key must not be null or empty.");
	        }
	
	        // Update the stored application key
	        configuration.a = hj.c(applicationKey);
	
	        // Enable SDK logging when ad logging is on
	        if (AdUtils.logEnabled)
	        {
	            dm.b("AdRegistration");
	        }

	
	        // Optional: Turn on testing
	        if (showAd)
	        {
	            // Here showAd sets "testingEnabled" to true and logs test mode; it does not decide
	            // whether the banner is visible.
	            gt.a().c("testingEnabled", true);
	            dm.a("AdRegistration", "Test mode", true);
	        }
		    
		 // Create an ad.
	        adView = new AdLayout(getActivity());
	        // Registering this instance as the listener routes the load callbacks below back to
	        // this provider.
	        adView.setListener(this);
	        getAdTarget().addView(adView, adParams);
		    
		    // Request an ad with default options
			bp adOptions= new bp();
		    adView.a(adOptions);
		    
	        } catch (Exception e){
	        	e.printStackTrace();
	        	onAdViewFailed();
	        }


    }

	@Override
	public void onAdCollapsed(aa arg0) {
		
	}

	public void onAdDismissed(aa arg0) {
		
	}

	@Override
	public void onAdExpanded(aa arg0) {
		
	}

	@Override
	public void onAdFailedToLoad(aa arg0, aj error) {
		
		AdUtils.log("Ad failed to load. Code: " + error.a + ", Message: " + error.b);
		// A failure that arrives after closeInternal has nulled adView is only logged, so a closed
		// provider gets no late failure report.
		if(adView != null)
		{
		AdUtils.log(getName() + " - Ad loading failed - " + error.b);
		onAdViewFailed();
		}
	}

	@Override
	public void onAdLoaded(aa ad, bc adProperties) 
	{
		AdUtils.log("Amazon onAdLoaded");
		if(adView != null)
		{			
	    	AdUtils.log(getName() + " - Ad loaded");
			// The page view is tracked before success is reported to the base class.
			trackPageView("adreceived/amazon");
			onAdViewSuccess();
		}

	}

	@Override
	protected void pauseInternal() {
	}

	@Override
	protected void resumeInternal() {
		
	}

	@Override
	protected void refreshInternal() {
             // Repeats the request call made at the end of createInternal on the existing layout,
             // with fresh default options; a closed provider does nothing.
             if(adView != null){
                 adView.a(new bp());
             }
		
	}

	@Override
	protected void closeInternal() {
        if(adView != null)
 		{
                    // Tear down the ad layout
                    dm.b("AdLayout", "Destroying the AdLayout");
                    adView.a();
                    adView.c.h();
                    getAdTarget().removeView(adView);
                    // Nulling the field marks the provider as closed, after which hide, show,
                    // refresh and the load callbacks take no action.
                    adView = null;
 		}
	}

	@Override
	public void hideInternal() 
	{
            if(adView != null)
                    {
                        // GONE rather than INVISIBLE also gives back the space the banner took in
                        // the ad target.
                        adView.setVisibility(View.GONE);
                    }
	}

	@Override
	public void showInternal() 
	{
                if(adView != null)
                    {
                        adView.setVisibility(View.VISIBLE);
                    }
	}

}
