/*
 * Adapts the static Omniata SDK to the AnalyticsProvider interface. Each tracking, push and
 * identity method wraps one Omniata call and returns false if it throws, true otherwise. Channel
 * data comes back asynchronously through the stored IChannelListener.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import com.omniata.android.sdk.Omniata;
import com.omniata.android.sdk.OmniataChannelEngine;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmniataStatisticsProvider extends AnalyticsProvider
{
	static final String TAG = "OmniataStatistics";
	IChannelListener mChannelListener;


	@Override
	public boolean initialize(Context context, String apiKey, String deviceID, String appID)
	{
		boolean status = true;
		try
		{
			Omniata.initialize(context, apiKey, deviceID, appID);
		}
		catch(Exception ex)
		{
			// Omniata failed to init
			status = false;
		}

		return status;
	}


	@Override
	public void getChannelData(IChannelListener channelListener, int channelID)
	{
		// Kept in a field that the callbacks read, so a second call made before the first reply
		// arrives routes both replies to the newer listener.
		mChannelListener = channelListener;

		Omniata.channel(channelID ,new OmniataChannelEngine() {
			// The response code is ignored; only the data array is passed on.
			public void onSuccess(int code, JSONArray data) {
				if(mChannelListener != null)
				{
					mChannelListener.onMessageReceived(data);
				}
			}

			// Errors reach the listener without the id or the exception.
			public void onError(int id, Exception error) {
				if(mChannelListener != null)
				{
					mChannelListener.onMessageReadFailed();
				}
			}
		});
	}


	/**
	 * Name-only variant, which AnalyticsManager chooses when the properties object is null.
	 */
	public boolean trackEvent(String eventName)
	{
		boolean status = true;
		try
		{
			Omniata.track(eventName);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	public boolean trackEvent(String eventName, JSONObject eventValues)
	{
		boolean status = true;

		try
		{
			Omniata.track(eventName, eventValues);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean trackLoadEvent()
	{
		// True means only that Omniata.trackLoad did not throw.
		boolean status = true;
		try
		{
			Omniata.trackLoad();
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean trackRevenue(double amount, String currency)
	{
		boolean status = true;
		try
		{
			Omniata.trackRevenue(amount, currency);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean trackRevenue(double amount, String currency, JSONObject eventValues)
	{
		boolean status = true;
		try
		{
			Omniata.trackRevenue(amount, currency, eventValues);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}



	@Override
	public boolean disablePushNotifications()
	{
		boolean status = true;
		try
		{
			Omniata.disablePushNotifications();
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean enablePushNotifications(String senderID)
	{
		boolean status = true;
		try
		{
			Omniata.enablePushNotifications(senderID);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean setUserID(String userID) {
		boolean status = true;
		try
		{
			Omniata.setUserId(userID);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}

	@Override
	public boolean setApiKey(String apiKey) 
	{
		boolean status = true;
		try
		{
			Omniata.setApiKey(apiKey);
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}


	@Override
	public boolean trackAdvertiserID() 
	{
		boolean status = true;
		try
		{
			Omniata.trackAdvertiserID();
		}
		catch (Exception ex)
		{
			// Report egent fail
			status = false;
		}

		return status;
	}
}
