/*
 * Picks one cross-promotion from the ad manager's container and prepares it as an HTML page in a
 * WebView inside a PopupWindow, then shows or dismisses that popup when asked. The usual flow is
 * execute, then showDialog, which selects a promotion and builds the hidden popup; when the page
 * finishes loading, the listener is notified and the caller can then call showPromotion to make it
 * visible. The popup, WebView and current promotion are static, so all instances share one
 * promotion at a time, and a non-null popup means one is already prepared or showing. Yes and
 * never responses add the promotion's GUID to a comma-separated ignore list kept in shared
 * preferences. That list is read back before each selection.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;
import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection.CrossPromotion;
import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection.PromotionType;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class HtmlCrossPromotionDialog {
    /**
     * Absolute deadline in epoch milliseconds set by setTimeout, or 0 for no deadline; volatile so
     * a value written on one thread is seen on another.
     */
    volatile long mTimeout = 0;
    AdManager mAdManager;
    int mStartupCount =0;
    /**
     * Comma-separated GUIDs, reloaded from preferences in showDialog; matching uses
     * String.contains, so any listed entry containing a promotion's GUID as a substring excludes
     * that promotion.
     */
    String mIgnoreList="";
    
    /**
     * When true, selection skips the reshow-time, link, start-count and not-now checks, and
     * showing does not save a show time; the ignore list and installed-package checks still apply.
     */
    boolean mForceShowPromotion = false;
    
    /**
     * Static, so these three survive across dialog instances; showDialog refuses to build a second
     * popup while mPopupWindow is non-null.
     */
    static CrossPromotionCollection.CrossPromotion mCurrentPromotion = null;
    static PopupWindow mPopupWindow=null;
    static WebView mWebView=null;
    
    CrossPromotionManager mCrossPromotionManager;
    /**
     * Name of the preferences file that holds the ignore list under the key "ignore".
     */
    static final String APPRELEASE_DATAFILE = "ignored_appreleases";
    static final String APPRELEASE_TITLE_ID = "app_title";
    static final String APPRELEASE_DESCRIPTION_ID = "app_desc";
    static final String APPRELEASE_PACKAGE_ID = "app_package_id";
    static final String APPRELEASE_APPNAME_ID = "app_name";
    
    
    /**
     * Optional; when null the link check in getCrossPromotion passes and a yes click always opens
     * the click URL with an intent.
     */
    LinkListener mLinkListener=null;
    
    private ICrossPromotionListener mCrossPromotionListener;
    
    public HtmlCrossPromotionDialog(AdManager adManager, CrossPromotionManager crossPromotionManager, boolean forceShowPromotion, LinkListener listener, ICrossPromotionListener crossPromotionListener) {
        
        mAdManager = adManager;
        mLinkListener = listener;
        
        mCrossPromotionListener = crossPromotionListener;
        mCrossPromotionManager = crossPromotionManager;
        
        mForceShowPromotion = forceShowPromotion;
    }
    
    /**
     * Returns the first promotion, in container order, that passes every check, so list order sets
     * priority; returns null if the container or its promotions are missing or nothing qualifies.
     */
    private CrossPromotion getCrossPromotion() {
        AdUtils.log("Getting crosspromotion");

        //only take apps NOT installed on phone
        if (mAdManager.getContainer()!=null && mAdManager.getContainer().getPromotions()!=null)
        {
            for (CrossPromotion promotion : mAdManager.getContainer().getPromotions().getCrossPromotions())
            {
                //only add the promo if reshow time has passed
                if (!mForceShowPromotion) {
                    // Needs all three: the reshow interval for this GUID has passed, the GUID is
                    // not ignored, and the target app is not installed.
                    if (mCrossPromotionManager.checkIfReshowTimeHasPassed(promotion.getGuid(), promotion.getReshowTime()) && !mIgnoreList.contains(promotion.getGuid()) && !isInstalled(promotion.getTargetPackageName())) { 
                        AdUtils.log("Crosspromotion target package not found, ok");
                        // HTML-type promotions skip the link check; other types need a null
                        // listener or one that accepts the click URL.
                        if (mLinkListener==null || mLinkListener.canShowAdWithLink(promotion.getClickUrl()) || promotion.getPromotionType()==PromotionType.HTML)
                        {
                            AdUtils.log("Crosspromotion can show ads, ok " +promotion.getStartCount()+" "+mAdManager.getStartCountWithVersion());
                            // A negative start count never qualifies; otherwise the promotion
                            // waits until the versioned start count reaches it, e.g. start count 3
                            // passes once the manager reports 3 or more.
                            if (promotion.getStartCount()>=0 && promotion.getStartCount() <=mAdManager.getStartCountWithVersion()) {
                                AdUtils.log("Crosspromotion startcount, ok");
                                // The not-now flag is set by noButtonClicked and lives on this
                                // promotion object.
                                if (!promotion.notNow()) {
                                    return promotion;
                                }
                                else
                                {
                                    AdUtils.log("No ads clicked for this promo, not showing.");
                                }
                            }
                        }
                    }
                }
                else {
                    if (!mIgnoreList.contains(promotion.getGuid()) && !isInstalled(promotion.getTargetPackageName())) { 
                        return promotion;
                    }  
                }
                
            }
        }
        return null;
    }
    
    private boolean showDialog() {
        try {
            //should not occur, but to be sure.
            if (mPopupWindow!=null) {
                AdUtils.log("Promo already exists");
            }
            else
            {
                Log.e("", "Showing promo");
                //get ignore list
                SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(
                     APPRELEASE_DATAFILE, 
                     0);
                // Reloaded on every attempt so GUIDs saved by the yes and never handlers are
                // already excluded from this selection.
                mIgnoreList = prefs.getString("ignore", "");
    
                
                CrossPromotion crossPromotion = getCrossPromotion();
                if (crossPromotion==null) {
                    //no promotion right now...
                    AdUtils.log("Promotion null");
                    return false;
                }
                AdUtils.log("got promo");
                //cancel if a reward is pending
                if (crossPromotion.getPromotionType().equals(PromotionType.REWARD)) {
                    Reward pendingReward = Reward.getPendingInstallReward(mAdManager.getActivity(), crossPromotion.getGuid());
                    if (pendingReward!=null) {
                        //cancel
                        AdUtils.log("reward pending, canceling promotion");
                        return false;
                    }
                }
                // Stored before the popup is built so the button handlers and the JavaScript
                // bridge act on this promotion.
                mCurrentPromotion = crossPromotion;
                mCrossPromotionManager.setCrossPromotionPlacementInt(mCurrentPromotion.getPromotionPlacement());
    
                final Activity activity = mAdManager.getActivity();
                mPopupWindow = new PopupWindow();
                mWebView = new WebView(activity);
                
                mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                WebSettings webSettings = mWebView.getSettings();
                // JavaScript and the bridge, exposed to the page as "Android", are enabled only on
                // API 17 and above; on older devices the page loads without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    Log.e("", "jscript enabled");
                    
                    
                    mWebView.addJavascriptInterface(new CrossPromotionInterface(activity, this), "Android");
                    

                }
                String html = mCurrentPromotion.getHtmlString();
                // A missing page leaves no popup behind, so the next showDialog call can try
                // again.
                if (html==null)
                {
                    AdUtils.log("html string is null");
                    releasePromotion();
                    return false;
                }
                
                mWebView.loadData(html, "text/html", "UTF-8");

                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                      Log.e("", "WEB :: " + message + " (@line " + lineNumber + ")");
                    }
                  }
                );

                mWebView.setWebViewClient(new WebViewClient() {
                      // Any navigation first removes the "Android" bridge, so pages reached
                      // through links cannot call it, then loads the URL in the same WebView.
                      public boolean shouldOverrideUrlLoading(WebView view, String url){
                        view.removeJavascriptInterface("Android");
                        view.loadUrl(url);
                        Log.e("", "loading url " + url); 
                          return true;
          
                      }
                      
                      // A finished load makes the background transparent and notifies the listener
                      // that the promotion is ready to show.
                      public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                            onPromotionLoaded();
                       }
                  });
   
                 
                mPopupWindow.setContentView(mWebView);
                
                LayoutParams params = new LayoutParams();
                params.gravity = Gravity.CENTER;
                mWebView.setLayoutParams(params);
    
                mWebView.clearCache(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.setScrollbarFadingEnabled(true);
                mWebView.setVerticalScrollBarEnabled(false);
                mWebView.setHorizontalScrollBarEnabled(false);
                
                // The focused view gives the popup's size here and serves as its anchor later;
                // without one the promotion is released.
                View view = mAdManager.getActivity().getCurrentFocus();
                if (view==null) {
                    AdUtils.log("no focused view");
                    releasePromotion();
                    return false;
                }
                // Consuming long clicks keeps the page's text selection and context menu from
                // appearing.
                mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(View arg0) {
                        return true;
                    }
                });
                
                // The names are crossed here: height holds the view's width and width its height.
                int height = view.getWidth();
                int width = view.getHeight();
    
                // popup width gets the longer side, height the shorter one
                if (height<width) {
                    // After the swap height holds the longer side, e.g. a 720 by 1280 view gives
                    // popup width 1280 and height 720, and so does a 1280 by 720 view.
                    int temp = width;
                    width = height;
                    height = temp;
                }
                                   
                mPopupWindow.setWidth(height);
                mPopupWindow.setHeight(width);
                // The popup stays untouchable and the WebView invisible until showPromotion
                // reveals them.
                mPopupWindow.setTouchable(false);
    
                mPopupWindow.setAnimationStyle(android.R.style.Animation);
    
                mPopupWindow.update();
    
        
                // Alpha 1 of 255 is almost fully transparent, so nothing shows while the page
                // loads.
                mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.setInitialScale(1);
                
                AdUtils.log("Promo done");
            }
    
        }
        catch (Exception e)
        {
            // Any failure during setup releases the popup and WebView and reports false.
            e.printStackTrace();
            AdUtils.log("Error showing cross promotion: "+e.getMessage());
            Log.e("","error showing promo " +e);
            releasePromotion();
            return false;
        }
        return true;
    }
    
    /**
     * Grants a pending reward, ignores the promotion from now on, opens its link and records the
     * click, with each step in its own try.
     */
    public void yesButtonClicked()
    {
        if (mCurrentPromotion!=null)
        {
            //set reward
            if (mCurrentPromotion.getPromotionType().equals(PromotionType.REWARD)) {
                String guid = mCurrentPromotion.getGuid();
                int rewardPoints = mCurrentPromotion.getRewardAmount();
                // A reward is queued only for a non-empty GUID, a positive amount and a target app
                // that is not yet installed.
                if (guid!=null && !guid.equals("") && rewardPoints > 0) {
                    if (!mAdManager.isPackageInstalled(mCurrentPromotion.getTargetPackageName())){
                        Reward.addPendingReward(guid, rewardPoints, mAdManager.getActivity()); 
                    }
                }
                
            }
            
            //add to ignore list
            try
            {
                // The comma goes in only between entries, e.g. "a" plus "b" becomes "a,b".
                if (mIgnoreList.length()>0) {
                    mIgnoreList = mIgnoreList+","+mCurrentPromotion.getGuid();
                }
                else {
                    mIgnoreList = mIgnoreList + mCurrentPromotion.getGuid();
                }
                
               //save data
                SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(
                      APPRELEASE_DATAFILE, 
                      0);
                
                Editor editor = prefs.edit();
                editor.putString("ignore", mIgnoreList);
                // commit writes synchronously, so the list is on disk before the store is opened.
                editor.commit();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AdUtils.log("Yes button clicked, failure");
            }
       
            //go to appstore
            try
            {
                boolean gotoPlayStore = true;
                if (mLinkListener!=null) {
                    // A listener that handles the click returns true, which skips the intent; the
                    // click is still recorded.
                    gotoPlayStore = !mLinkListener.clickAdWithLink(mCurrentPromotion.getClickUrl());
                }
                
                if (gotoPlayStore) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mCurrentPromotion.getClickUrl()));
                    mAdManager.getActivity().startActivity(intent);
                }
                // Shares the try with startActivity, so if opening the URL throws, the click is
                // not recorded.
                mAdManager.recordCrosspromotionClick(mCurrentPromotion.getGuid());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks only this promotion object; getCrossPromotion skips it unless showing is forced, and
     * nothing is saved to preferences.
     */
    public void noButtonClicked()
    {
        if (mCurrentPromotion!=null)
        {
            mCurrentPromotion.setNotNow();
        }
    }
    
    /**
     * Adds the promotion to the saved ignore list like the yes handler, but grants no reward,
     * opens no link and records no click.
     */
    public void neverButtonClicked()
    {
        //add package name to ignore list so we don't prompt it again
        try
        {

            if (mIgnoreList.length()>0) {
                // If no promotion has been chosen, the GUID lookup throws and the catch below logs
                // it.
                mIgnoreList =  mIgnoreList+","+mCurrentPromotion.getGuid();
            }
            else {
                mIgnoreList = mIgnoreList+ mCurrentPromotion.getGuid();
            }

            
            //save data
             SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(
                   APPRELEASE_DATAFILE, 
                   0);
             
             Editor editor = prefs.edit();
             editor.putString("ignore", mIgnoreList);
             editor.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AdUtils.log("Never button clicked, failure");
    
        }
    }
    
    public void onPromotionLoaded()
    {
        AdUtils.log("On promotion loaded");
    
        if (mCrossPromotionListener!=null)
        {
            mCrossPromotionListener.onCrossPromotionLoaded();
        }
    
    }

    /**
     * Work runs on the UI thread because the popup and WebView must be touched there; nothing
     * happens unless showDialog has built a popup.
     */
    public void showPromotion(final boolean checkIfCanBeShown) {
        
        if (mPopupWindow!=null)
        {
            mAdManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //if we're not ready, destroy the promotion
                    if (checkIfCanBeShown && !mAdManager.canShowPromotion()){
                        // Dropping the reference lets the next showDialog build a fresh promotion.
                        mPopupWindow = null;
                    }
                    else {
                        //popupwindow anchor: find a view that will keep on "living"
                        View view = mAdManager.getActivity().getCurrentFocus();
                        if (view!=null) {
                            if (!mAdManager.getActivity().isFinishing()) {
                                mWebView.setVisibility(View.VISIBLE);
                                // A y-offset of minus the anchor's height puts the popup's top at
                                // the anchor's top edge.
                                mPopupWindow.showAsDropDown(view, 0, -view.getHeight());                                
                                mPopupWindow.setTouchable(true);
                                mPopupWindow.update();
                                // The impression is always recorded; the show time that drives the
                                // reshow check is saved only when showing is not forced.
                                mAdManager.recordCrosspromotionImpression(mCurrentPromotion.getGuid());
    
                                if (!mForceShowPromotion) {
                                    mCrossPromotionManager.savePromotionShowTime(mCurrentPromotion.getGuid());
                                    mCrossPromotionManager.onCrossPromotionShow();
                                }
                            }

                        }
                        else {
                            mPopupWindow = null;
                        }
                    }
                }
            }); 
        }
    }
    
    /**
     * The null check is repeated inside the runnable because the popup may be cleared before it
     * runs.
     */
    public void dismissPromotion()
    {   
        if (mPopupWindow!=null)
        {
            mAdManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mPopupWindow!=null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                        // Showing the popup can bring back the navigation bar, so it is hidden
                        // again after dismissal.
                        hideNavigationKeys();
                        AdUtils.log("dismiss called");
                    }
                }
            }); 
        }
    }
        
    /**
     * Returns the last chosen promotion's GUID, which stays set after dismissal because the field
     * is never cleared.
     */
    public String getPromotionGUID() {
        return (mCurrentPromotion!=null)? mCurrentPromotion.getGuid() : null;
    }
    
    private boolean isInstalled(String packagename) {
        return mAdManager.isPackageInstalled(packagename);
    }
    
    /**
     * Drops the popup reference without dismissing it, so callers whose popup may be on screen
     * dismiss first, as destroy does.
     */
    private void releasePromotion() {
        mPopupWindow = null;
        if (mWebView!=null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
    
    /**
     * Sets the hide-navigation flag on the activity's decor view.
     */
    final void hideNavigationKeys() {
        //hide nav bar whenever it's visible
        final View decorView = mAdManager.getActivity().getWindow().getDecorView();
        
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Dismisses any visible popup, then destroys the WebView so a later showDialog starts from
     * scratch.
     */
    public void destroy() {
        if (mPopupWindow!=null)
        {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        releasePromotion();
    }
    
     /**
      * Turns a relative timeout into an absolute deadline, e.g. 5000 at time t gives t plus 5000;
      * 0 clears it.
      */
     public void setTimeout(long timeout)
     {
         
         if (timeout==0) {
             mTimeout=0;
         }
         else {
             mTimeout = System.currentTimeMillis()+timeout;
         }
     }
     
    /**
     * Only prepares the promotion through showDialog and discards its boolean result, so callers
     * learn of success through the loaded callback.
     */
    public void execute(long timeout, final int startupCount) {
        try {
              showDialog();
        } catch (Exception e) {
            e.printStackTrace();
            AdUtils.log("Show x promo html dialog failed");
        }
    }
}
