/*
 * Fetches the campaign list off the UI thread. doInBackground reads the locale country, package
 * name, platform and counters from the AdManager, builds the request URL through ApiHelper, sends
 * it with HttpUtils and parses the reply with Campaign.getCampaigns. onPostExecute then hands the
 * list to the AdProviderFs listener's start method on the UI thread. Any exception during the
 * fetch yields an empty list instead of propagating.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.os.AsyncTask;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.providers.Talrira.Campaign;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class TalriraAdLoader extends AsyncTask<AdManager,Void,List> {
	
	/**
	 * Sent in the URL on every request; nothing in this class changes it from 0.
	 */
	private int requestCounter = 0;
    private List campaigns = null;
    private AdManager mAdManager;

    // Listener
    private AdProviderFs listener = null;

    public TalriraAdLoader(AdProviderFs listener){
        this.listener = listener;
    }

	@Override
    protected List doInBackground(AdManager... params) {

    	
        try{
        	// Only the first argument is used. Calling execute with no AdManager throws
        	// ArrayIndexOutOfBoundsException, which the catch turns into an empty list.
        	mAdManager = params[0];


      //Get the data:
            //First get current country

			String country = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();


            String appPackage = mAdManager.getActivity().getPackageName();
            String platform = mAdManager.getPlatformName();
            //Build the request URL
            String adURL = ApiHelper.getCampaignUrl(mAdManager.getBaseAddress(),appPackage, country,platform, requestCounter,String.valueOf(mAdManager.getCurrentVersionCode()),mAdManager.getStartUpCount(),mAdManager.getStartCountWithVersion(),mAdManager.getAdditionalParameters());


			//Create JSON Request
			String response = HttpUtils.sendJsonRequest(adURL);
            
            AdUtils.log("URL called: "+adURL);
            AdUtils.log("Response from server is: "+response);


            // The parsed list is also kept in the campaigns field before it is returned.
            campaigns = Campaign.getCampaigns(response,mAdManager);


            return campaigns;

        }
        catch(Exception ex){
            ex.printStackTrace();
            AdUtils.log("ERROR: Failed to get campaigns");
            return new ArrayList();
        }
      
    }
	
	@Override
    protected void onPostExecute(List result){
        
        //Notify listener
        if(listener!= null){
            // With no listener, the result is dropped.
            listener.start(result);
        }
    }


}
