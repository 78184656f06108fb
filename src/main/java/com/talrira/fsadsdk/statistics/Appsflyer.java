/*
 * Thin wrapper around the AppsFlyer SDK singleton for install attribution, event and revenue
 * tracking, and in-app purchase validation. The constructor starts tracking unless the
 * appsflyer_enabled setting is 0 or tracking was already disabled. It keeps the activity, which
 * later calls pass to the SDK.
 */
package com.talrira.fsadsdk.statistics;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.talrira.fsadsdk.advertising.ApplicationSettings;
import com.talrira.fssdk.account.IAPValidationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Appsflyer analytics.
 * 
 */
public class Appsflyer 
{
	Activity mActivity;
	/**
	 * Static, so once any instance or setDisabled sets it, every instance stops tracking events
	 * and revenue.
	 */
	static boolean mDisabled = false;

	public Appsflyer(Activity activity, String key, AppsFlyerConversionListener listener)
	{
		AppsFlyerLib.getInstance().setDebugLog(false);
		
		
		if(ApplicationSettings.getValueInt(activity, "appsflyer_enabled", 1) == 0)
		{
			mDisabled = true;
		}
		else
		{
			mActivity = activity;
			if(!mDisabled)
			{
				AppsFlyerLib.getInstance().registerConversionListener(activity, listener);
				AppsFlyerLib.getInstance().startTracking(activity.getApplication(), key);
			}
		}
	}


	public static void setDisabled()
	{
		mDisabled = true;
	}


	public static void setDebugLog(boolean flag)
	{
		AppsFlyerLib.getInstance().setDebugLog(flag);    
	}


	public void setPlayerID(String oid)
	{
		AppsFlyerLib.getInstance().setCustomerUserId(oid);
	}


	/**
	 * Registers a validator listener that relays the result to iapValidationListener, then starts
	 * validation on a new thread, so this method returns without waiting for the outcome. This
	 * path does not check mDisabled. It uses mActivity, which is set only when the constructor
	 * found the setting enabled.
	 */
	public void validateAndTrackIapPurchase(final String base64key, final String signature, final String purchaseData, final String price, final String currency, final HashMap<String, String> additionalParameters, final IAPValidationListener iapValidationListener)
	{
		AppsFlyerLib.getInstance().registerValidatorListener(mActivity, new AppsFlyerInAppPurchaseValidatorListener() {
			public void onValidateInApp() {
				// Do what needs to be done in case if the puchase was validated successfully

				if(iapValidationListener != null)
					iapValidationListener.onIapSuccess();
			}

			public void onValidateInAppFailure(String error) {
				// Do what needs to be done if the purchase was not validated

				if(iapValidationListener != null)
					iapValidationListener.onIapFailed(error);
			}
		});
		
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(mActivity, base64key, signature, purchaseData, price, currency, additionalParameters);
			} 
		}).start();
	}


	public void trackEvent(String eventName, Map eventValue) 
	{
		if(mDisabled) return;

		AppsFlyerLib.getInstance().trackEvent(mActivity, eventName, eventValue);
	}


	public void trackRevenue(String currency, float amount, String productID)
	{
		if(mDisabled) return;

		// Sends a standard af_purchase event whose value map carries the amount, currency and
		// product ID, plus a fixed content type.
		Map eventValues = new HashMap();
		eventValues.put("af_revenue", amount);
		eventValues.put("af_content_type", "category_a");
		eventValues.put("af_content_id", productID);
		eventValues.put("af_currency",  currency);
		AppsFlyerLib.getInstance().trackEvent(mActivity, "af_purchase", eventValues);   
	}
}
