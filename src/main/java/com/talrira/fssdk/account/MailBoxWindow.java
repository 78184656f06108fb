/*
 * Shows a web page from a fixed URL in one popup window laid over the activity's currently focused
 * view. show() builds and configures a WebView, starts the load and sizes the popup from the
 * focused view. The popup stays hidden and untouchable until the page finishes loading, when
 * onPageFinished shows it. The popup and WebView are static, so every MailBoxWindow shares them,
 * and while the popup reference is set, show() returns true without building anything.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

public class MailBoxWindow {
	
	private Activity mActivity;
	/**
	 * Shared by all instances; show() treats any non-null value as an already-built mailbox.
	 */
	static PopupWindow mPopupWindow;
	private static final String MAILBOX_URL = "https://mailbox-staging.example/acs";
	private static WebView mWebView;
	
	
	public MailBoxWindow(Activity activity){
		mActivity = activity;
	}
	
	public boolean show(){
		try{
			if(mPopupWindow != null){
				AccountManager.log("Mailbox already exists");
				return true;
			}
			
			mPopupWindow = new PopupWindow();
			
			mWebView = new WebView(mActivity);
			mWebView.setSystemUiVisibility(WebView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			
			WebSettings s = mWebView.getSettings();
			// JavaScript and the no-cache mode are only turned on from API 17 up.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
				s.setJavaScriptEnabled(true);
				s.setCacheMode(WebSettings.LOAD_NO_CACHE);
				AccountManager.log("jscript enabled");
			}
			
			// Captured once and used both for sizing below and as the anchor in onPageFinished; if
			// no view has focus, the size read below throws and show() returns false.
			final View currentFocus = mActivity.getCurrentFocus();
			mWebView.loadUrl(MAILBOX_URL);
			
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onConsoleMessage(String message, int lineNumber, String sourceID){
					AccountManager.log("WEB :: "+message+" (@line "+lineNumber+")");
				}
			});
			
			mWebView.setWebViewClient(new WebViewClient(){
				// Every navigation is loaded in this same WebView; returning true marks the URL as
				// handled here.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					AccountManager.log("loading url "+url);
					return true;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					view.setVisibility(View.VISIBLE);
					// The negative y offset of the anchor's height lifts the popup so its top
					// lines up with the anchor's top.
					mPopupWindow.showAsDropDown(currentFocus, 0, -currentFocus.getHeight());
					mPopupWindow.setTouchable(true);
					mPopupWindow.update();
					view.setBackgroundColor(0x00000000);
				}
			});
			
			mPopupWindow.setContentView(mWebView);
			android.view.WindowManager.LayoutParams layout = new android.view.WindowManager.LayoutParams();
			layout.gravity = Gravity.CENTER;
			mWebView.setLayoutParams(layout);
			
			
			mWebView.clearCache(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.setScrollbarFadingEnabled(true);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			    @Override
			    public boolean onLongClick(View v) {
			        // Consuming the long click stops the WebView's default long-press handling.
			        return true;
			    }
			});
						
			int width = currentFocus.getWidth();
			int height = currentFocus.getHeight();
			
			// the popup always takes the longer side as its width
			if(height <= width){
				int temp = width;
				width = height;
				height = temp;
			}
			
			mPopupWindow.setWidth(height);
			mPopupWindow.setHeight(width);
			// Stays untouchable until onPageFinished enables touch.
			mPopupWindow.setTouchable(false);
					
			mPopupWindow.setAnimationStyle(android.R.style.Animation);
			mPopupWindow.update();
			
			// Alpha 1 of 255 is almost fully transparent; the view also stays invisible until the
			// page has loaded.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			mWebView.setVisibility(View.INVISIBLE);
			
			mWebView.setInitialScale(1);
			
		} catch (Exception e){
			e.printStackTrace();
			AccountManager.log("Error showing mailbox");
			mPopupWindow = null;
			// A plain client replaces the custom one, so a load still in progress can no longer
			// reach onPageFinished and show the popup.
			if(mWebView != null){
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.stopLoading();
			}
			return false;
		}
			
		return true;
	}
}
