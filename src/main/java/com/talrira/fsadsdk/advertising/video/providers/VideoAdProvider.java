/*
 * Base class for rewarded video ad providers. It holds a provider name and numeric ID, a show
 * counter with a limit, the listener to notify, and the AdManager used to look up limits.
 * Subclasses supply playback, availability and lifecycle handling. canShow compares the counter,
 * which only increaseShowCount raises and resetShowCount clears, with that limit.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

public abstract class VideoAdProvider
{
	public static final int VIDEO_AD_PROVIDER_ADCOLONY    = 1;
	public static final int VIDEO_AD_PROVIDER_CHARTBOOST  = 2;
	public static final int VIDEO_AD_PROVIDER_NATIVEX     = 3;
	public static final int VIDEO_AD_PROVIDER_SUPERSONIC  = 4;
	public static final int VIDEO_AD_PROVIDER_UNITY       = 5;
	public static final int VIDEO_AD_PROVIDER_VUNGLE      = 6;

	public static final int VIDEO_AD_PLAY_VIA_MENU        = 0;
	public static final int VIDEO_AD_PLAY_VIA_PROMOTION   = 1;


	protected AdManager mAdManager      = null;

	private String   mProviderName;
	private int      mProviderID;

	protected int    mShowCount         = 0;
	protected int    mMaximumShowCount  = 3;
	protected IVideoAdListener mVideoAdListener;


	public String getName()
	{
		return mProviderName;
	}


	public void setName(String name)
	{
		mProviderName = name;
	}


	/**
	 * Gives extra instances a distinct name by appending count+1; for example, count 1 turns
	 * supersonicVid into supersonicVid2, and count 0 or less leaves the name unchanged. canShow
	 * also uses the name as the key for the show limit.
	 */
	public void updateName(int count)
	{
		if(count > 0)
		{
			setName(getName()+(count+1));
		}
	}


	protected void setProviderID(int providerID)
	{
		mProviderID = providerID;
	}


	public int getProviderID()
	{
		return mProviderID;
	}


	public int getShowCount()
	{
		return mShowCount;
	}


	public int getMaximumShowCount()
	{
		return mMaximumShowCount;
	}


	/**
	 * Refreshes the limit from the server-provided ApplicationInfo only when the whole AdManager,
	 * container and info chain is present and the value is positive; otherwise the previous limit
	 * stays, 3 by default. Example: after 2 shows, a read of 0 keeps the limit at 3, so this
	 * returns true.
	 */
	public boolean canShow() 
	{
		if(mAdManager != null)
		{
			IResultContainer container = mAdManager.getContainer();
			if(container != null)
			{
				ApplicationInfo info = container.getApplicationInfo();
				if(info != null)
				{
					int maximumCount = info.getProviderShowLimit(getName());
					if(maximumCount > 0) 
					{
						setMaximumShowCount(maximumCount); // Read maximum offer count         
					}
					else 
					{
						AdUtils.log("Show limit read failed");
					}
				}
			}
		}

		return (getShowCount() < getMaximumShowCount());
	}


	public void setMaximumShowCount(int maximumShowCount) 
	{
		mMaximumShowCount = maximumShowCount;
	}


	public void increaseShowCount() 
	{
		mShowCount++;
	}


	public void resetShowCount() 
	{
		mShowCount = 0;
	}


	// Listener setter
	public void setListener(IVideoAdListener listener)
	{
		mVideoAdListener = listener;    
	}


	// AdManager
	public void setAdManager(AdManager adManager)
	{
		mAdManager = adManager;
	}


	public abstract boolean playVideo();
	public abstract boolean hasCampaigns();
	public abstract void pause();
	public abstract void resume(Activity activity);
}
