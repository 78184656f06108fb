/*
 * Hands the EULA page's choice straight to its EulaWindow; @JavascriptInterface makes both methods
 * callable from the page, and they run on the WebView's thread.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** The EULA page's buttons, as Android.accept() and Android.cancel() in its script. */
public class EulaInterface {
    private final Activity mActivity;
    private final EulaWindow mWindow;

    public EulaInterface(Activity activity, EulaWindow window) {
        mActivity = activity;
        mWindow = window;
    }

    @JavascriptInterface
    public void accept() {
        mWindow.onEulaAccepted();
    }

    @JavascriptInterface
    public void cancel() {
        mWindow.onEulaCanceled();
    }
}
