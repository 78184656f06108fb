/*
 * Bridges a WebView page to its HtmlCrossPromotionDialog: each method reports the chosen button to
 * the dialog, then dismisses it, in that order. The @JavascriptInterface mark is what makes the
 * methods reachable from the page, and such calls arrive on the WebView's own thread, not the UI
 * thread.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** The promotion page's buttons, as Android.yes(), Android.no() and Android.never() in its script; each closes the popup. */
public class CrossPromotionInterface {
    private final Activity mActivity;
    private final HtmlCrossPromotionDialog mDialog;

    public CrossPromotionInterface(Activity activity, HtmlCrossPromotionDialog dialog) {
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
