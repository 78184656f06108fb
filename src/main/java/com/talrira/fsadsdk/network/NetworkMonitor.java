/*
 * A broadcast receiver that, on each broadcast, recomputes connectivity from the active network,
 * stores it in static state and passes it to a single static listener if one is set.
 */
package com.talrira.fsadsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class NetworkMonitor extends BroadcastReceiver 
{

	public static NetworkChangeListener listener;
	public static boolean isConnected = false;

	@Override
	public void onReceive(Context context, Intent intent) 
	{

		AdUtils.log("Received...");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		isConnected = (ni != null && ni.isConnectedOrConnecting()) ? true : false;

		AdUtils.log("Connected = "+isConnected);

		if (listener!=null) {
			listener.onConnectivityChanged(isConnected);
		}

	}

	/**
	 * Returns the last value seen by onReceive, which is false until the first broadcast arrives.
	 */
	public static boolean hasConnection()
	{
		return isConnected;
	}
}
