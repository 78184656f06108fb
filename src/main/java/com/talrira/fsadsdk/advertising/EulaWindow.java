/*
 * Shows a license agreement page, loaded from the app's bundled assets, in a popup WebView and
 * records acceptance in app preferences. show() builds the popup once, keeping it hidden and
 * non-touchable. The WebViewClient's onPageFinished then displays it over the focused view. On API
 * 17+ the page's script can reach an EulaInterface that is given this window. onEulaAccepted and
 * onEulaCanceled dismiss the popup on the UI thread and notify the listener. Acceptance is stored
 * under a versioned key that isEulaAcceptedAlready reads back.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrira.fssdk.account.AccountManager;

public class EulaWindow {
	final static private int EULA_VERSION = 1;
	/**
	 * The key embeds the version, so raising EULA_VERSION makes isEulaAcceptedAlready return false
	 * until the new version is accepted; version 1 gives "EULAVERSION_1_SHOWED".
	 */
	private static final String EULA_KEY = "EULAVERSION_" + EULA_VERSION + "_SHOWED";
	/**
	 * Static and shared by every instance; while it is non-null, show() builds nothing and just
	 * returns true.
	 */
	static PopupWindow mPopupWindow;
	private EULAListener mEulaListener;
	private Activity mActivity;

	private static WebView mWebView;

	public EulaWindow (Activity act, EULAListener listener) {
		mEulaListener = listener;
		mActivity = act;

	}

	/**
	 * Returns false only when building throws. The popup becomes visible later, from
	 * onPageFinished, not from this call.
	 */
	public boolean show () {
		boolean ret = true;
		try {
			if (mPopupWindow == null) {
				mPopupWindow = new PopupWindow ();
				mWebView = new WebView (mActivity);
				mWebView.setSystemUiVisibility (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				WebSettings settings = mWebView.getSettings ();

				// javascript and the "Android" interface are only enabled on API 17+
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					settings.setJavaScriptEnabled (true);
					settings.setCacheMode (WebSettings.LOAD_NO_CACHE);
					AccountManager.log ("jscript enabled");
					mWebView.addJavascriptInterface (new EulaInterface (mActivity, this), "Android");
				}

				// getCurrentFocus may return null; the later topView.getWidth() then throws, the
				// catch clears mPopupWindow and show() returns false.
				final View topView = mActivity.getCurrentFocus ();
				mWebView.loadUrl ("file:///android_asset/index.html");

				mWebView.setWebChromeClient (new WebChromeClient () {

					@Override
					public void onConsoleMessage (String message, int lineNumber, String sourceID) {
						AccountManager.log ("WEB :: " + message + " (@line " + lineNumber + ")");
					}
				});

				mWebView.setWebViewClient (new WebViewClient () {
					@Override
					public boolean shouldOverrideUrlLoading (WebView view, String url) {
						boolean reteu = false;

						// file:// links are loaded in the web view, all other links
						// are opened with an android VIEW intent.
						if (url != null && url.startsWith ("file://")) {
							view.loadUrl (url);
							AccountManager.log ("loading url " + url);
							reteu = true;
						} else {
							Context context = view.getContext ();
							Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
							context.startActivity (intent);
							reteu = true;
						}
						return reteu;
					}

					@Override
					public void onPageFinished (WebView view, String url) {
						super.onPageFinished (view, url);
						view.setVisibility (View.VISIBLE);
						// A y-offset of minus the anchor's height lifts the popup so its top lines
						// up with the anchor's top, covering the view instead of dropping below
						// it.
						mPopupWindow.showAsDropDown (topView, 0, -topView.getHeight ());
						mPopupWindow.setOutsideTouchable (false);
						mPopupWindow.setTouchable (true);
						mPopupWindow.setFocusable (false);
						mPopupWindow.update ();
						view.setBackgroundColor (Color.TRANSPARENT);
					}
				});
				mPopupWindow.setContentView (mWebView);

				// Center the web view
				android.view.WindowManager.LayoutParams l = new WindowManager.LayoutParams ();
				l.gravity = Gravity.CENTER;
				mWebView.setLayoutParams (l);

				mWebView.clearCache (true);
				mWebView.getSettings ().setLoadWithOverviewMode (true);
				mWebView.getSettings ().setUseWideViewPort (true);
				mWebView.setScrollbarFadingEnabled (true);
				mWebView.setVerticalScrollBarEnabled (false);
				mWebView.setHorizontalScrollBarEnabled (false);
				mWebView.setOnLongClickListener (new View.OnLongClickListener () {

					@Override
					public boolean onLongClick (View v) {
						return true;
					}
				});

				// Swapping makes the width the larger side, e.g. a 720x1280 focused view gives a
				// 1280x720 popup.
				int x = topView.getWidth ();
				int y = topView.getHeight ();
				if (y > x) {
					int tmp = x;
					x = y;
					y = tmp;
				}
				mPopupWindow.setWidth (x);
				mPopupWindow.setHeight (y);
				// Kept untouchable until onPageFinished switches touch on.
				mPopupWindow.setTouchable (false);
				mPopupWindow.setAnimationStyle (android.R.style.Animation);
				mPopupWindow.update ();
				// nearly transparent background, kept hidden until the page has loaded
				mWebView.setBackgroundColor (Color.argb (1, 0, 0, 0));
				mWebView.setVisibility (View.INVISIBLE);
				mWebView.setInitialScale (1);
			}
		} catch (Exception e) {
			e.printStackTrace ();
			AccountManager.log ("Error showing mailbox");
			mPopupWindow = null;
			ret = false;
		}
		return ret;
	}

	/**
	 * The dismissal is only posted to the UI thread, while the preference write and listener
	 * callback run on the calling thread, so the listener can run before the popup is gone.
	 */
	public void onEulaAccepted () {
		mActivity.runOnUiThread (new Runnable () {

			@Override
			public void run () {
				mPopupWindow.dismiss ();
				mPopupWindow = null;

			}
		});

		setEulaAccepted ();
		if (mEulaListener != null) {
			mEulaListener.onEULAAccepted ();
		}
	}

	public void onEulaCanceled () {
		mActivity.runOnUiThread (new Runnable () {

			@Override
			public void run () {
				mPopupWindow.dismiss ();
				mPopupWindow = null;
			}
		});

		if (mEulaListener != null) {
			mEulaListener.onEULACanceled ();
		}
	}

	public static int getEulaVersion () {
		return EULA_VERSION;
	}

	public static boolean isEulaAcceptedAlready (Activity act) {
		// Any nonzero stored value counts as accepted; the default 0 means never accepted.
		return AdManager.getPrefValueInt (act, EULA_KEY, 0) != 0;
	}

	private void setEulaAccepted () {
		AdManager.setPrefValueInt (mActivity, EULA_KEY, 1);
	}
}
