/*
 * Facade over one analytics provider, currently only Omniata, that turns every call into a no-op
 * once disabled. The constructor disables it when the app setting omniata_enabled is 0 (default
 * 1). Otherwise it builds and initializes the provider, and each tracking method then forwards to
 * it, returning false when disabled.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import com.talrira.fsadsdk.advertising.ApplicationSettings;

import org.json.JSONObject;

public class AnalyticsManager
{
	public enum eAnalyticsProvider
	{
		ANALYTICS_PROVIDER_OMNIATA
	}

	private AnalyticsProvider mAnalyticsProvider;
	/**
	 * Static, so disabling through the setting or setDisabled applies to every instance. Instances
	 * built afterwards then skip creating a provider.
	 */
	private static boolean mDisabled = false;


	public AnalyticsManager(Context appContext, eAnalyticsProvider provider, String apiKey, String appID, String extraParam)
	{
		if(ApplicationSettings.getValueInt(appContext, "omniata_enabled", 1) == 0)
		{
			mDisabled = true;
		}
		else
		{
			if(!mDisabled)
			{
				switch(provider)
				{
					case ANALYTICS_PROVIDER_OMNIATA:
					{
						mAnalyticsProvider = new OmniataStatisticsProvider();
						mAnalyticsProvider.initialize(appContext, apiKey, appID, extraParam);
					}
				}
			}
		}
	}


	public static void setDisabled()
	{
		mDisabled = true;
	}


	/**
	 * Returns nothing, so a disabled manager simply never calls the channel listener.
	 */
	public void getChannelData(IChannelListener channelListener, int channelId)
	{
		if(!mDisabled)
		{
			mAnalyticsProvider.getChannelData(channelListener, channelId);
		}
	}


	public boolean trackEvent(String name, JSONObject properties)
	{
		if(mDisabled) return false;

		// A null properties object selects the provider's name-only overload instead of passing
		// null through.
		if(null != properties)
		{
			return mAnalyticsProvider.trackEvent(name, properties);
		}
		else
		{
			return mAnalyticsProvider.trackEvent(name);
		}
	}


	public boolean trackLoad()
	{
		if(mDisabled) return false;

		return mAnalyticsProvider.trackLoadEvent();
	}


	public boolean trackRevenue(double amount, String currency, JSONObject properties)
	{
		if(mDisabled) return false;

		if(null != properties)
		{
			return mAnalyticsProvider.trackRevenue(amount, currency, properties);
		}
		else
		{
			return mAnalyticsProvider.trackRevenue(amount, currency);
		}
	}


	public boolean enablePushNotification(String senderID)
	{
		if(mDisabled) return false;

		return mAnalyticsProvider.enablePushNotifications(senderID);
	}


	public boolean disablePushNotification()
	{
		if(mDisabled) return false;

		return mAnalyticsProvider.disablePushNotifications();
	}


	public boolean setUserIDI(String userID)
	{
		if(mDisabled) return false;

		return mAnalyticsProvider.setUserID(userID);
	}


	public boolean setApiKey(String apiKey) 
	{
		if(mDisabled) return false;

		return mAnalyticsProvider.setApiKey(apiKey);
	}
}
