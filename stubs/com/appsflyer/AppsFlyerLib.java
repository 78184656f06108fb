// Stand-in for the AppsFlyer SDK 4 (not served by Maven Central): AppsFlyerLib. Tracked events go to the
// device log under the tag "AppsFlyer". A purchase is valid when its signature verifies
// (SHA1withRSA) against the app's Base64 public licence key; a valid one is tracked as af_purchase.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * The debug flag is stored but read nowhere in this stub, whereas the SDK uses it to turn on its
 * own debug logging.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private boolean mDebug;
    private String mCustomerUserId;
    private AppsFlyerInAppPurchaseValidatorListener mValidatorListener;

    public static AppsFlyerLib getInstance() { return sInstance; }

    public void setDebugLog(boolean debug) { mDebug = debug; }

    public void setCustomerUserId(String id) { mCustomerUserId = id; }

    /**
     * The listener is dropped, so no conversion or attribution data ever reaches it in this stub,
     * unlike the SDK, which reports install conversion data to it.
     */
    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) { }

    public void startTracking(Application application, String devKey) {
        trackEvent(application, "af_app_start", null);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", eventName + " " + eventValues + (mCustomerUserId == null ? "" : " user " + mCustomerUserId));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        mValidatorListener = listener;
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, HashMap<String, String> additionalParameters) {
        boolean valid;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            valid = false;
        }
        if (valid) {
            Map<String, Object> values = new HashMap<String, Object>();
            if (additionalParameters != null) values.putAll(additionalParameters);
            values.put("af_revenue", price);
            values.put("af_currency", currency);
            trackEvent(context, "af_purchase", values);
        }
        if (mValidatorListener == null) return;
        if (valid) mValidatorListener.onValidateInApp();
        else mValidatorListener.onValidateInAppFailure("Invalid purchase signature");
    }
}
