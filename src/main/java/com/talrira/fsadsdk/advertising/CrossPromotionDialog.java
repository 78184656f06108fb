/*
 * Builds and shows an Android dialog that promotes one cross-promotion entry from the AdManager's
 * container, offering Yes, No and Never buttons. execute creates an AppInfo, whose show method
 * reloads the saved ignore list, picks the first eligible promotion through getCrossPromotion,
 * builds the views in code, starts a background icon download and displays the dialog. The button
 * handlers share the static showingPromo field and the mIgnoreList string. Yes may register a
 * pending install reward, records the identifier as ignored, tracks the click and opens the link.
 * Never only records the identifier, No marks the promotion in memory, and Destroy dismisses any
 * open dialog.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class CrossPromotionDialog {

	/**
	 * Only stores the collaborators; nothing is read or shown until execute is called.
	 */
	public CrossPromotionDialog(AdManager adManager, LinkListener linkListener)
	{
		this.mAdManager = adManager;
		this.mLinkListener = linkListener;
	}
	
	static final String APPRELEASE_APPNAME_ID = "app_name";
	static final String APPRELEASE_TITLE_ID = "app_title";
	static final String APPRELEASE_DESCRIPTION_ID = "app_desc";
	static final String APPRELEASE_PACKAGE_ID = "app_package_id";
	/**
	 * Name of the private SharedPreferences file whose "ignore" key holds the comma-separated
	 * identifiers of promotions answered with Yes or Never.
	 */
	static final String APPRELEASE_DATAFILE = "ignored_appreleases";
	
	AdManager mAdManager;
	LinkListener mLinkListener;
	boolean mCanShowDialog = true;
	volatile long mTimeout = 0;
	int mStartupCount = 0;

	Dialog mAppDlg = null;
	/**
	 * Cached copy of the "ignore" value; show reloads it before choosing a promotion, and the Yes
	 * and Never handlers append to it and write it back.
	 */
	String mIgnoreList = "";

	class AppInfo
	{
		String mTitle = null;
		String mAppname = null;
		String mDesc = null;
		String mPackageId = null;
		String mIconURL = null;
		Drawable mIcon = null;
		
		/**
		 * Returns true only when the dialog was actually shown. It returns false when no promotion
		 * qualifies, when a reward promotion already has a pending install reward, or when any
		 * exception is thrown during setup.
		 */
		boolean show()
		{
			boolean fSuccess = false;
			try
			{
				SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
        		// Must run before getCrossPromotion, which filters against this list.
        		mIgnoreList = prefs.getString("ignore", "");
        		
				final CrossPromotionCollection.CrossPromotion promo = getCrossPromotion();
				// A reward promotion whose identifier already has a pending install reward is not
				// offered again.
				if (promo != null && !(promo.getPromotionType().equals(CrossPromotionCollection.PromotionType.REWARD)
						&& Reward.getPendingInstallReward(mAdManager.getActivity(), promo.getIdentifier()) != null) )
				{
					Activity parentActivity = mAdManager.getActivity();
					
					mAppDlg = new Dialog(parentActivity); 
					mAppDlg.setCanceledOnTouchOutside(false);
					
					LinearLayout linearLayout1 = new LinearLayout(parentActivity);
					linearLayout1.setOrientation(LinearLayout.VERTICAL);
					ViewPager.LayoutParams par1 = new ViewPager.LayoutParams();
					par1.width = ViewGroup.LayoutParams.MATCH_PARENT;
					par1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					linearLayout1.setLayoutParams(par1);

					LinearLayout linearLayout2 = new LinearLayout(parentActivity);
					linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
					ViewPager.LayoutParams par2 = new ViewPager.LayoutParams();
					par2.width = ViewGroup.LayoutParams.MATCH_PARENT;
					par2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					linearLayout2.setLayoutParams(par2);
					
					ImageView imageView = new ImageView(parentActivity);
					ViewPager.LayoutParams par3 = new ViewPager.LayoutParams();
					par3.gravity = Gravity.LEFT;
					// The icon is 72dp square; at density 2.0 this becomes 144 px.
					par3.width = dipToPx(72);
					par3.height = dipToPx(72);
					imageView.setPadding(dipToPx(10), 0, 0, 0);
					imageView.setLayoutParams(par3);
					
					TextView textView = new TextView(parentActivity);
					textView.setPadding(dipToPx(10), 0, dipToPx(10), 0);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					ViewPager.LayoutParams par4 = new ViewPager.LayoutParams();
					par4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					par4.height = ViewGroup.LayoutParams.MATCH_PARENT;
					par4.gravity = Gravity.CENTER;
					textView.setLayoutParams(par4);

					linearLayout2.addView(imageView);
					linearLayout2.addView(textView);
					linearLayout1.addView(linearLayout2);

					TextView desc = new TextView(parentActivity);
					desc.setPadding(dipToPx(20), dipToPx(5), dipToPx(20), 0);
					desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					ViewPager.LayoutParams par5 = new ViewPager.LayoutParams();
					par5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					par5.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					par5.gravity = Gravity.LEFT;
					desc.setLayoutParams(par5);
					linearLayout1.addView(desc);
					
					LinearLayout linearLayout3 = new LinearLayout(parentActivity);
					linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout3.setPadding(0, dipToPx(10), 0, dipToPx(5));
					ViewPager.LayoutParams par6 = new ViewPager.LayoutParams();
					par6.width = ViewGroup.LayoutParams.MATCH_PARENT;
					par6.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					linearLayout3.setLayoutParams(par6);
					
					Button yesButton = new Button(parentActivity);
					yesButton.setGravity(Gravity.CENTER);
					ViewPager.LayoutParams par7 = new ViewPager.LayoutParams();
					par7.width = dipToPx(100);
					par7.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					par7.gravity = Gravity.CENTER;
					yesButton.setLayoutParams(par7);
					yesButton.setText("Yes");

					Button notnowButton = new Button(parentActivity);
					notnowButton.setGravity(Gravity.CENTER);
					// The three buttons share the same par7 object, so each is 100dp wide and
					// centred.
					notnowButton.setLayoutParams(par7);
					notnowButton.setText("No");
					
					Button neverButton = new Button(parentActivity);
					neverButton.setGravity(Gravity.CENTER);
					neverButton.setLayoutParams(par7);
					neverButton.setText("Never");

					linearLayout3.addView(yesButton);
					linearLayout3.addView(notnowButton);
					linearLayout3.addView(neverButton);
					
					linearLayout1.addView(linearLayout3);

					// The icon loads off the UI thread, so the dialog appears at once and the
					// image fills in when the task finishes.
					DownloadImageTask dlt = new DownloadImageTask(imageView);
				    dlt.execute(promo);
					
					mAppDlg.setTitle(promo.getDialogTitle());
					textView.setText(promo.getTitle());
					desc.setText(promo.getDescription());
					
					mAppDlg.addContentView(linearLayout1, par1);
					
					// The click handlers below read this static field rather than the local promo.
					showingPromo = promo;
					
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A pending reward is registered only when the identifier is
							// non-empty, the amount is positive and the target package is not yet
							// installed; otherwise nothing is registered and the click is still
							// handled.
							if (showingPromo.getPromotionType().equals(CrossPromotionCollection.PromotionType.REWARD))
							{
								// register & add as pending reward
								final String promotionGuid = showingPromo.getIdentifier();
								final int rewardAmount = showingPromo.getRewardAmount();
								if (promotionGuid == null || promotionGuid.equals("") || rewardAmount <= 0 || mAdManager.isPackageInstalled(showingPromo.getTargetPackageName()))
								{
									
								}
								else
								{
									Reward.addPendingReward(promotionGuid, rewardAmount, mAdManager.getActivity());
								}
							}
							
	        				try
	        				{
		        				// Joins with a comma unless the list is empty, so "a" followed by
		        				// "b" gives "a,b"; commit writes synchronously, and
		        				// getCrossPromotion then skips this identifier.
		        				if (mIgnoreList.length() > 0)
		        				{
		        					mIgnoreList += "," + showingPromo.getIdentifier();
		        				}
		        				else
		        				{
		        					mIgnoreList += showingPromo.getIdentifier();
		        				}
		        				SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
		        				SharedPreferences.Editor prefsEditor = prefs.edit();
		        				prefsEditor.putString("ignore", mIgnoreList);
		        				prefsEditor.commit();         				
	        				}
	        				catch (Exception ex)
	        				{
	        					ex.printStackTrace(); 
	        				}
							
	        				try
	        				{
	        					mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/yes");
	        					
	        					// The listener gets the first chance to handle the link; only when
	        					// it is absent or returns false is a VIEW intent sent for the
	        					// click URL.
	        					if (mLinkListener != null && mLinkListener.clickAdWithLink(showingPromo.getClickUrl()))
	    						{
	    							// Ads handled
	    						}
	    	    				else
	    	    				{
		        					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(showingPromo.getClickUrl()));
		        					mAdManager.getActivity().startActivity(browserIntent);
	    	    				}

	        					// The click is reported to the server with the device locale's
	        					// country code and the platform name.
	        					String countryCode = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
	        					
	        					String platformName = mAdManager.getPlatformName();
	        					HttpUtils.callUrl(ApiHelper.getPromoIncrementUrl(mAdManager.getBaseAddress(), showingPromo.getGuid(), countryCode, platformName, mAdManager.getAdditionalParameters())); 
	        				}
	        				catch (Exception ex)
	        				{
	        					ex.printStackTrace(); 
	        				}
	        				
	        				// Runs even when tracking or launching failed, because those
	        				// exceptions are caught above.
	        				mAppDlg.dismiss();						}
					});

					notnowButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							// Flags only the in-memory promotion object; getCrossPromotion skips
							// it while notNow() is true, but nothing is persisted.
							showingPromo.setNotNow();
	        				mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/no");

	        				mAppDlg.dismiss();
						}
					});

					neverButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
	        				try
	        				{
	        					mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/never");
	        					// Persists the identifier the same way the Yes handler does,
	        					// without a reward or link; any failure is swallowed and the
	        					// dialog still closes.
	        					if (mIgnoreList.length() > 0)
		        				{
		        					mIgnoreList += "," + showingPromo.getIdentifier();
		        				}
		        				else
		        				{
		        					mIgnoreList += showingPromo.getIdentifier();
		        				}
		        				SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
		        				SharedPreferences.Editor prefsEditor = prefs.edit();
		        				prefsEditor.putString("ignore", mIgnoreList);
		        				prefsEditor.commit();
	        				}
	        				catch (Exception ex)
	        				{
	        				}

	        				mAppDlg.dismiss();
						}
					});
				
    				Log.e("", "showing promo");
        			// The show event is tracked before the dialog becomes visible.
        			mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/show");
					mAppDlg.show();
					fSuccess = true;
				}
			}
			catch (Exception ex) { Log.e("", "showing promo failed: " + ex);
			AdUtils.log("Error showing cross promotion: " + ex.getMessage()); }
			return fSuccess;
		}
		
		/**
		 * Fetches the promotion's image URL in the background and decodes it to a bitmap. Any
		 * failure returns null, leaving the ImageView empty.
		 */
		private class DownloadImageTask extends AsyncTask<CrossPromotionCollection.CrossPromotion, Void, Bitmap> {
		    ImageView bmImage;
		    CrossPromotionCollection.CrossPromotion promotion = null;

		    public DownloadImageTask(ImageView bmImage) {
		        this.bmImage = bmImage;
		    }

		    protected Bitmap doInBackground(CrossPromotionCollection.CrossPromotion... promotions) {
		        Bitmap mIcon11 = null;
		        try
		        {
		        	AdUtils.log("Streaming promotion icon");
		        	// Kept so onPostExecute can report the impression for the same promotion.
		        	this.promotion = promotions[0];
		        	String urldisplay = promotions[0].getImage();
		            InputStream in = new URL(urldisplay).openConnection().getInputStream();
		            mIcon11 = BitmapFactory.decodeStream(in);
		            in.close();
		        }
		        catch (Exception ex)
		        {
		        	AdUtils.log("Error getting image: " + ex.getMessage());
		        }
		        return mIcon11;
		    }

		    protected void onPostExecute(Bitmap result) {
		    	// Only after a successful decode is the bitmap shown and the image-view count
		    	// reported; a failed report is just logged.
		    	if (result != null)
		    	{
			    	bmImage.setImageBitmap(result);
			    	String countryCode = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
			    	
			    	String platformName = mAdManager.getPlatformName();
			        try
			        {
			        	HttpUtils.callUrl(ApiHelper.getPromotionsImageUrl(mAdManager.getBaseAddress(), this.promotion.getGuid(), this.promotion.getImage(), countryCode, platformName, mAdManager.getAdditionalParameters()));
			        }
			        catch (Exception ex)
			        {
			        	AdUtils.log("Could not increment promotion count");
			        }
		    	}
		    }
		}
	}
	
	static CrossPromotionCollection.CrossPromotion showingPromo;
	/**
	 * Returns the first promotion, in container order, that passes all four filters. The link
	 * listener, if present, must accept the click URL. The start count must lie between 0 and the
	 * manager's versioned start count. The promotion must not be flagged notNow and must not be in
	 * the ignore list. For example, a start count of 3 is skipped while the manager's count is 2
	 * and passes once it reaches 3. Returns null when the container or its promotions are missing,
	 * or when nothing passes.
	 */
	CrossPromotionCollection.CrossPromotion getCrossPromotion()
    {
		AdUtils.log("Getting crosspromotion");
		if (mAdManager.getContainer() == null || mAdManager.getContainer().getPromotions() == null)
		{
			return null;
		}
		for (CrossPromotionCollection.CrossPromotion promo : mAdManager.getContainer().getPromotions().getCrossPromotions())
    	{
    		Log.e("", "promo");
    		
    		AdUtils.log("Crosspromotion target package not found, ok");
    		
    		if (mLinkListener != null && !mLinkListener.canShowAdWithLink(promo.getClickUrl()))
    		{
    			continue;
    		}
    		AdUtils.log("Crosspromotion can show ads, ok " + promo.getStartCount() + " " + mAdManager.getStartCountWithVersion());
    		
    		if (promo.getStartCount() < 0 || promo.getStartCount() > mAdManager.getStartCountWithVersion())
    		{
    			continue;
    		}
    		
    		AdUtils.log("Crosspromotion startcount, ok");
    		
    		if (promo.notNow())
    		{
    			AdUtils.log("No ads clicked for this promo, not showing.");
    			continue;
    		}
    		
    		// An empty list splits into a single empty string, so a promotion with an empty
    		// identifier counts as ignored.
    		if (Arrays.asList(mIgnoreList.split(",")).contains(promo.getIdentifier()))
    		{
    			continue;
    		}
    		
    		return promo;
    	}
		
    	return null;
    }
    
    private boolean isInstalled(String packageName) {
        return mAdManager.isPackageInstalled(packageName);
    }
	
	/**
	 * Converts dp to pixels with the current display density and rounds to the nearest integer:
	 * 10dp at density 0.75 gives 7.5 + 0.5 = 8. The display metrics are queried again on every
	 * call.
	 */
	private int dipToPx(int dip) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    mAdManager.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    float d = metrics.density;
	    Log.e("", "scale " + d);
	    
	    return (int) (dip * d + 0.5f);
	}

	/**
	 * Dismisses and forgets the current dialog; a second call finds null and does nothing.
	 */
	public void Destroy()
	{
		if (this.mAppDlg != null)
		{
			this.mAppDlg.dismiss();
			this.mAppDlg = null;
		}
	}
	
	/**
	 * Zero clears the timeout; any other value is stored as an absolute deadline in epoch
	 * milliseconds, so 5000 at time T becomes T + 5000.
	 */
	public void setTimeout(long timeout)
	{
		if (timeout == 0)
		{
			this.mTimeout = 0;
		}
		else
		{
			this.mTimeout = System.currentTimeMillis() + timeout;
		}
	}
	
	AppInfo appInfo;
	
	/**
	 * Each call builds a fresh AppInfo and attempts one display; the boolean from show and any
	 * exception are dropped.
	 */
	public void execute(long updateTimeout, int iconTimeout)
	{
		try
		{
			final AppInfo info = new AppInfo();
			
			info.show();
		}
		catch (Exception ex)
		{
		}
	}
}
