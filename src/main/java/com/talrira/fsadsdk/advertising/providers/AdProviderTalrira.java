/*
 * Serves a house ad. A background task asks a server for an image URL and a click link, downloads
 * the image, and on the UI thread places it in the ad target as a clickable ImageView.
 * createInternal starts the AdLoader. Its doInBackground fills mImageLink and mRetrievedImage on
 * the provider, and onPostExecute reads them to choose between onAdViewSuccess and onAdViewFailed.
 * A click records a tracking page view and opens mImageLink. Hide, show, pause, resume and refresh
 * do nothing, and close only removes the image view.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class AdProviderTalrira extends AdProvider
{

    ImageView mImageView;
    
    String mImageLink="";

    Drawable mRetrievedImage;
    
    AdLoader mLoader=null;
    
    private String mProviderName="talrira";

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

    //no arg constructor
    public AdProviderTalrira(){
        mImageView=null;
        mImageLink="";
        mRetrievedImage=null;
    }
    
    @Override
    public void createInternal(boolean showAd)
    {
        try{
        // A new AdLoader is made on each call because an AsyncTask instance can be executed only
        // once; the AdManager passed in is the one the loader later uses for the activity.
        mLoader = new AdLoader(this);
        mLoader.execute(this.getAdManager());
        }catch(Exception e){
            // Any exception while starting the task is reported as a failed ad.
            onAdViewFailed();
        }
    }

    @Override
    public void hideInternal(){
    }

    @Override
    public void showInternal(){
    }

    @Override
    protected void closeInternal(){
        // Only the view is removed from the target; the image, the link and the mImageView field
        // stay set.
        if (mImageView != null) getAdTarget().removeView(mImageView);
    }
    
    @Override
    protected void pauseInternal()
    {
        
    }

    @Override
    protected void resumeInternal()
    {
        

    }

    @Override
    protected void refreshInternal()
    {
        
        
        
    }

    /**
     * Class responsible for fetching ads from the ad server and being notified when ad is clicked.
     */
    static class AdLoader extends AsyncTask<AdManager, Void, Void> implements View.OnClickListener
    {
        /**
         * mAdManager is assigned in doInBackground and read later in onPostExecute and onClick, so
         * both depend on the background step having run first.
         */
        final AdProviderTalrira provider;
        AdManager mAdManager;

        AdLoader(AdProviderTalrira adProviderTalrira)
        {
            provider=adProviderTalrira;
        }
        
        protected Void doInBackground(AdManager... am)
        
        {
            // Only the first argument passed to execute is used.
            mAdManager = am[0];
            URL url;
            String imageUrl = "";
            try
            {
                // The country code, such as "US", or an empty string when the locale has no
                // country.
                String languageCountry =  mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
                
                String packageName=mAdManager.getActivity().getPackageName();
                // The request names the app by its package name and the user's country.
                url = new URL("http://ads.example/mobileads/requestad.php?appid=" + packageName +"&locale="+languageCountry);

                AdUtils.log("URL = " + url);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                try
                {

                String inputLine;

                // The reply is read as lines of key=value text. Lines with other keys are ignored,
                // and a later line with the same key overwrites an earlier one.
                while ((inputLine = in.readLine()) != null)
                {
                    //Process each line in the web page Look for a pattern
                    if (inputLine.startsWith("imageUrl="))
                    {
                        // 9 is the length of "imageUrl=", so only the value is kept;
                        // "imageUrl=abc" yields "abc".
                        imageUrl = inputLine.substring(9);
                    }
                    else if (inputLine.startsWith("imageLink="))
                    {
                        // 10 is the length of "imageLink=", so only the link after the key is
                        // stored.
                        provider.mImageLink = inputLine.substring(10);
                    }

                }
                }
                finally
                {
                    // Closing in finally releases the stream even when reading throws.
                    in.close();
                }

            }
            catch (MalformedURLException e)
            {
            }
            catch (IOException e)
            {

            }

            // Both values must be longer than one character. An empty reply, a one-character value
            // or a network error that left them unset skips the download, so onPostExecute reports
            // failure.
            if (imageUrl.length() > 1 && provider.mImageLink.length() > 1)
            {
                
                try
                {
                    InputStream is = (InputStream) new URL(imageUrl).getContent();
                    try
                    {
                        // createFromStream returns null when the data cannot be decoded, which
                        // onPostExecute treats as a failure.
                        provider.mRetrievedImage = Drawable.createFromStream(is, "src");
                    }
                    finally
                    {
                        is.close();
                    }
                }
                catch (MalformedURLException e)
                {

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPostExecute(Void v)
        {
            // Runs on the UI thread, which is why the view is built and added here rather than in
            // the background. Success needs both a decoded image and a link longer than one
            // character.
            if (provider.mRetrievedImage != null && provider.mImageLink.length() > 1)
            {

                provider.mImageView = new ImageView(mAdManager.getActivity());
                provider.mImageView.setImageDrawable(provider.mRetrievedImage);
                provider.mImageView.setOnClickListener(this);

                float scale = mAdManager.getActivity().getResources().getDisplayMetrics().density;
                // Uses the base class adParams, as the AdMob and Amazon providers do.
                provider.getAdTarget().addView(provider.mImageView, provider.adParams);
                provider.onAdViewSuccess();
                provider.trackPageView("adreceived/talrira");
                
                Log.w("AndroidRuntime", this.getClass().getName() + " - onProviderCreate");
            }
            else
            {
                provider.onAdViewFailed();
            }

        }

        @Override
        public void onClick(View arg0)
        {
            // Each click records a tracking page view and then opens the link with whatever
            // activity handles ACTION_VIEW for that URI.
            provider.trackPageView("adclicked/talrira");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.mImageLink));
            mAdManager.getActivity().startActivity(browserIntent);
        }
    }

}
