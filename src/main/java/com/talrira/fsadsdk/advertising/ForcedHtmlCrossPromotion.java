/*
 * Selects one cross-promotion from the AdManager's container, renders its HTML in a hidden popup
 * WebView, and shows it only when asked. execute() calls showDialog(), which reloads the persisted
 * ignore list and picks a promotion with getCrossPromotion(). It then builds the invisible,
 * untouchable popup. showPromotion() later makes it visible on the UI thread and records the
 * impression. The yes and never handlers add the promotion GUID to a comma-joined ignore list
 * saved in the "ignored_appreleases" preferences. The static popup, WebView and current promotion
 * are shared across instances. A non-null mPopupWindow blocks showDialog from building another
 * popup until dismissPromotion or destroy clears it.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class ForcedHtmlCrossPromotion {

	AdManager mAdManager;
	LinkListener mLinkListener;
	private ICrossPromotionListener mCrossPromotionListener;
	CrossPromotionManager mCrossPromotionManager;

	volatile long mTimeout = 0;
	int mStartupCount=0;
	/**
	 * Comma-joined GUIDs; matched with contains, a substring test on the whole string rather than
	 * a per-entry comparison.
	 */
	String mIgnoreList = "";

final static String APPRELEASE_DATAFILE = "ignored_appreleases";
	final static String APPRELEASE_TITLE_ID = "app_title";
	final static String APPRELEASE_DESCRIPTION_ID = "app_desc";
	final static String APPRELEASE_APPNAME_ID = "app_name";
	final static String APPRELEASE_PACKAGE_ID = "app_package_id";


	static WebView mWebView;
	static CrossPromotionCollection.CrossPromotion mCurrentPromotion;
	static PopupWindow mPopupWindow ;
        boolean mForceShowPromotion = false;

	public ForcedHtmlCrossPromotion (AdManager manager, CrossPromotionManager cpManager, boolean forceShowPromotion, LinkListener listener ,  ICrossPromotionListener crossPromotionListener) {
		mAdManager = manager;
		mLinkListener = listener;
		mCrossPromotionListener = crossPromotionListener;
		mCrossPromotionManager = cpManager;
                mForceShowPromotion = forceShowPromotion;
	}

	/**
	 * Returns the first promotion, in container order, that passes the filters, or null. Forced
	 * mode checks only the ignore list and whether the target is installed. Normal mode also needs
	 * the reshow time to have passed, link permission or HTML type, an eligible start count and
	 * notNow() false.
	 */
	private CrossPromotionCollection.CrossPromotion getCrossPromotion() {
		CrossPromotionCollection.CrossPromotion ret = null;
		AdUtils.log ("Getting crosspromotion");
		if (mAdManager.getContainer () != null && mAdManager.getContainer ().getPromotions () != null) {
			for (CrossPromotionCollection.CrossPromotion promotion : mAdManager.getContainer ().getPromotions ().getCrossPromotions ()) {
                            if (!mForceShowPromotion) {
				if (mCrossPromotionManager.checkIfReshowTimeHasPassed(promotion.getGuid(), promotion.getReshowTime()) && !mIgnoreList.contains (promotion.getGuid ())) {
					if (!isInstalled (promotion.getTargetPackageName ())) {
						AdUtils.log ("Crosspromotion target package not found, ok");
						// A null listener allows every link, and HTML promotions skip the link
						// check entirely.
						if (mLinkListener == null || mLinkListener.canShowAdWithLink (promotion.getClickUrl ()) || promotion.getPromotionType () == CrossPromotionCollection.PromotionType.HTML) {
							AdUtils.log ("Crosspromotion can show ads, ok " + promotion.getStartCount () + " " + mAdManager.getStartCountWithVersion ());
							// A negative start count never qualifies; with
							// getStartCountWithVersion() at 5, a start count of 3 passes and 6
							// fails.
							if (promotion.getStartCount () >= 0  && promotion.getStartCount () <= mAdManager.getStartCountWithVersion ()) {
								AdUtils.log ("Crosspromotion startcount, ok");
                                                                if (promotion.notNow()) {
                                                                    AdUtils.log ("No ads clicked for this promo, not showing.");
                                                                    // Skips only this promotion; the search goes on with
                                                                    // the next one.
                                                                    continue;
                                                                }
								ret = promotion;
								break;
							}
						}
					}
				}
                            } else {
                                if (!mIgnoreList.contains (promotion.getGuid ())) {
                                    if (!isInstalled (promotion.getTargetPackageName ())) {
                                            ret = promotion;
                                            break;
                                   }
                                }
                            }


}
		}
		return ret;
	}

	private boolean showDialog() {
		boolean ret = true;
		try {
                    // Returns true without rebuilding, so a prepared or visible promotion is kept
                    // as is.
                    if (mPopupWindow != null) {
                        AdUtils.log("Promo already exists");
                        return ret;
                    }
                    Log.e("","Showing promo");

                    // Reloaded from preferences on every build so getCrossPromotion and the button
                    // handlers append to the stored list.
                    mIgnoreList = mAdManager.getActivity ().getSharedPreferences (APPRELEASE_DATAFILE, Activity.MODE_PRIVATE).getString ("ignore", "");
                    CrossPromotionCollection.CrossPromotion currentPromotion = getCrossPromotion ();
                    if (currentPromotion == null) {
                        AdUtils.log ("Promotion null");
                        return false;
                    }

                    AdUtils.log ("got promo");
                    // A REWARD promotion whose install reward is still pending is skipped; ret
                    // becomes false and mPopupWindow stays null.
                    if (currentPromotion.getPromotionType ().equals (CrossPromotionCollection.PromotionType.REWARD) && Reward.getPendingInstallReward (mAdManager.getActivity (), currentPromotion.getGuid ()) != null) {
                        AdUtils.log ("reward pending, canceling promotion");
                        ret = false;
                    } else {

			mCurrentPromotion = currentPromotion;

                        mCrossPromotionManager.setCrossPromotionPlacementInt(currentPromotion.getPromotionPlacement());
			Activity activity = mAdManager.getActivity();
			mPopupWindow = new PopupWindow();
			mWebView = new  WebView(activity);
			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			WebSettings settings = mWebView.getSettings();
			// javascript and the "Android" interface are only enabled on API 17+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				settings.setJavaScriptEnabled(true);
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				Log.e("","jscript enabled");
				mWebView.addJavascriptInterface(new ForcedCrossPromotionInterface(activity, this), "Android");
			}

			final String htmlString = mCurrentPromotion.getHtmlString();

			if (htmlString == null) {
				AdUtils.log("html string is null");
				// Resetting the popup lets a later showDialog try again, though mCurrentPromotion
				// keeps this promotion.
				mPopupWindow = null;
				return false;
			}

			mWebView.loadData(htmlString,"text/html","UTF-8");

			mWebView.setWebChromeClient(new WebChromeClient() {
				public void onConsoleMessage(String message, int lineNumber, String sourceID) {
					Log.e("","WEB :: " + message + " (@line " + lineNumber + ")");
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// local and inline links are loaded in the web view, all other links
					// are opened with an android VIEW intent.
					if (url != null && (url.startsWith("file://") || url.startsWith("data:"))) {
						view.loadUrl(url);
						Log.e("", "loading url " + url);
					} else if (url != null) {
						Context context = view.getContext();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
					}
					return true;
				}

				// Unlike the license popup, loading does not show anything; visibility waits for
				// showPromotion.
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view,url);
					//just make this transparent after everything has loaded.
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			});

			mPopupWindow.setContentView(mWebView);

			// Center the web view
			android.view.WindowManager.LayoutParams l = new WindowManager.LayoutParams();
			l.gravity=Gravity.CENTER;
			mWebView.setLayoutParams(l);

			mWebView.clearCache(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.setScrollbarFadingEnabled(true);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);

			final Activity act = mAdManager.getActivity();
			// If no view has focus, topView is null and getWidth() throws, so the catch clears the
			// popup and returns false.
			final View topView = act.getCurrentFocus();

			mWebView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			// Swapped so the popup is landscape-shaped, e.g. a 720x1280 anchor gives 1280x720.
			int x = topView.getWidth();
			int y = topView.getHeight();
			if (y > x) {
				int tmp = x;
				x = y;
				y = tmp;
			}
			mPopupWindow.setWidth(x);
			mPopupWindow.setHeight(y);
			// Stays untouchable until showPromotion enables touch.
			mPopupWindow.setTouchable(false);

			mPopupWindow.setAnimationStyle(0x1030000); // android.R.style.Animation
			mPopupWindow.update();

    
			// Alpha 1 of 255 keeps the view almost fully transparent until onPageFinished clears
			// it.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			mWebView.setVisibility(View.INVISIBLE);


                        mWebView.setInitialScale(1);
			AdUtils.log ("Promo done");
                        }
		} catch (Exception e) {
	        	e.printStackTrace();
                    AdUtils.log("Error showing cross promotion: " + e.getMessage());
                    Log.e("","error showing promo " + e);
                    mPopupWindow = null;
                    ret = false;
		}

		return ret;
	}

	/**
	 * A REWARD promotion with a non-empty GUID, a positive amount and an uninstalled target first
	 * gets a pending reward. The GUID then joins the persisted ignore list. The link listener gets
	 * first chance at the click URL, and the VIEW intent is used only if it is null or returns
	 * false. The click is recorded only if opening the link did not throw.
	 */
	public void yesButtonClicked() {
		if (mCurrentPromotion != null) {
			if (mCurrentPromotion.getPromotionType ().equals (CrossPromotionCollection.PromotionType.REWARD)) {
				String guid = mCurrentPromotion.getGuid ();
				int rewardAmount = mCurrentPromotion.getRewardAmount ();
				if (guid != null && !guid.equals ("") && rewardAmount > 0) {
					final boolean installed = mAdManager.isPackageInstalled (mCurrentPromotion.getTargetPackageName ());
					if (!installed) {
						Reward.addPendingReward (guid, rewardAmount, mAdManager.getActivity ());
                                        }
				}
			}

			try {
				if (mIgnoreList.length () > 0) {
					// E.g. list "a" and GUID "b" give "a,b".
					mIgnoreList = mIgnoreList + "," + mCurrentPromotion.getGuid ();
				} else {
					mIgnoreList = "" + mCurrentPromotion.getGuid ();
				}
				SharedPreferences.Editor edit = mAdManager.getActivity ().getSharedPreferences (APPRELEASE_DATAFILE, Activity.MODE_PRIVATE).edit ();
				edit.putString ("ignore", mIgnoreList);
				edit.commit ();
			} catch (Exception e) {
                            e.printStackTrace();
                            AdUtils.log("Yes button clicked, failure");
			}
			try {
				if (mLinkListener == null || !mLinkListener.clickAdWithLink (mCurrentPromotion.getClickUrl ())) {
					Context context = mAdManager.getActivity ();
					Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (mCurrentPromotion.getClickUrl ()));
					context.startActivity (intent);
				}
				mAdManager.recordCrosspromotionClick (mCurrentPromotion.getGuid ());
			} catch (Exception e) {
                            e.printStackTrace();
			}
		}
	}
	public void noButtonClicked() {
		if (mCurrentPromotion == null) {

		}
	}
	/**
	 * With mCurrentPromotion null, getGuid() throws; the catch logs it and nothing is saved.
	 */
	public void neverButtonClicked() {
		try {
			if (mIgnoreList.length() > 0) {
				mIgnoreList = mIgnoreList + "," + mCurrentPromotion.getGuid();
			} else {
				mIgnoreList += mCurrentPromotion.getGuid();
			}
			SharedPreferences.Editor edit = mAdManager.getActivity ().getSharedPreferences(APPRELEASE_DATAFILE, Activity.MODE_PRIVATE).edit();
			edit.putString("ignore", mIgnoreList);
			edit.commit();
		} catch (Exception e) {
                    e.printStackTrace();
                    AdUtils.log("Never button clicked, failure");
		}
	}


        public void onPromotionLoaded() {
            AdUtils.log("On promotion loaded");
            if (mCrossPromotionListener != null) {
                mCrossPromotionListener.onCrossPromotionLoaded();
            }
    
	}

     /**
      * Passing false skips the canShowPromotion() check. If that check fails or no view has focus,
      * the popup reference is dropped without dismissing. If the activity is finishing, nothing
      * happens and the popup is kept.
      */
     public void showPromotion(final boolean checkIfCanBeShown) {
		if (mPopupWindow != null) {
			Runnable r = new Runnable() {
				public void run() {
                                    if (!checkIfCanBeShown || mAdManager.canShowPromotion()) {
		        		View topView = mAdManager.getActivity ().getCurrentFocus();
		        		if (topView != null) {
		        			if (!mAdManager.getActivity ().isFinishing()) {
		        				mWebView.setVisibility (View.VISIBLE);
		        				mPopupWindow.showAsDropDown (topView, 0, -topView.getHeight ());
                                                        mPopupWindow.setTouchable (true);
		        				mPopupWindow.update ();
		        				mAdManager.recordCrosspromotionImpression(mCurrentPromotion.getGuid());
                                                        // Forced promotions record the impression but leave
                                                        // show time and show count untouched, so reshow
                                                        // timing is unaffected.
                                                        if (!mForceShowPromotion) {
                                                            mCrossPromotionManager.savePromotionShowTime(mCurrentPromotion.getGuid());
                                                            mCrossPromotionManager.onCrossPromotionShow();
                                                        }
		        			}
		        		} else {
                                        AdUtils.log ("Cross promotion parent null");
		        			mPopupWindow = null;
		        		}
                                    } else {
                                        AdUtils.log("Cross promotion cannot be shown");
		        		mPopupWindow = null;
                                    }
				}
			};
	    	mAdManager.getActivity ().runOnUiThread(r);
		}
	}


    public void dismissPromotion() {
        if (mPopupWindow != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Checked again inside the runnable because another dismissal may run between
                    // posting and running.
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                        // Resets the hide-navigation flag on the activity's decor view.
                        hideNavigationKeys();
                        AdUtils.log("dismiss called");
                    }
                }
            };
            mAdManager.getActivity ().runOnUiThread(r);
        }
    }

     public String getPromotionGUID () {
          String ret = null;
          if (mCurrentPromotion != null) {
              ret = mCurrentPromotion.getGuid ();
          }
          return ret;
     }

	private boolean isInstalled(String packageId) {
		return mAdManager.isPackageInstalled(packageId);
	}

        final void hideNavigationKeys() {
	        mAdManager.getActivity ().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Unlike dismissPromotion, dismisses on the calling thread and leaves the navigation flags
	 * unchanged.
	 */
	public void destroy() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

    // Utility calls
    // Set latest time out value
    public void setTimeout (long timeout) {
	// Zero clears the deadline; otherwise it becomes absolute, e.g. 5000 at time T gives T+5000
	// ms.
	if (timeout == 0) {
		mTimeout = 0;
	} else {
		mTimeout = System.currentTimeMillis() + timeout;
	}
    }



    /**
     * Only prepares the popup through showDialog; its boolean result is discarded and any
     * exception is logged, and showPromotion must still be called to display it.
     */
    public void execute(long timeout, int recordMode) {
	try {
                showDialog();
	} catch (Exception e) {
            e.printStackTrace();
            AdUtils.log("Show x promo html dialog failed");
	}
      }
}
