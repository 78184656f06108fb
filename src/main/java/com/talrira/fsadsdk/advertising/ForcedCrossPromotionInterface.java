/*
 * Bridges a WebView page to its ForcedHtmlCrossPromotion: each method reports the chosen button to
 * that dialog and then dismisses it, in that order. @JavascriptInterface makes them reachable from
 * the page's script, and the calls run on the WebView's own thread rather than the UI thread.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** The promotion page's buttons, as Android.yes(), Android.no() and Android.never() in its script; each closes the popup. */
public class ForcedCrossPromotionInterface {
    private final Activity mActivity;
    private final ForcedHtmlCrossPromotion mDialog;

    public ForcedCrossPromotionInterface(Activity activity, ForcedHtmlCrossPromotion dialog) {
        mActivity = activity;
        mDialog = dialog;
    }

    @JavascriptInterface
    public void yes() {
        mDialog.yesButtonClicked();
        mDialog.dismissPromotion();
    }

    @JavascriptInterface
    public void no() {
        mDialog.noButtonClicked();
        mDialog.dismissPromotion();
    }

    @JavascriptInterface
    public void never() {
        mDialog.neverButtonClicked();
        mDialog.dismissPromotion();
    }
}
