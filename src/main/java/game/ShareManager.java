/*
 * Sends Android share intents, either through the system chooser or addressed to one of four fixed
 * app packages, and reports whether those packages are present. The constructor fills the
 * platform-to-package map. isInstalled and shareTo run one lazy scan of activities that accept
 * plain-text ACTION_SEND, which sets installed flags and the checked flag so later calls reuse the
 * result. Both share paths end in sendIntent, which switches to a PNG stream when a filename is
 * given.
 */
package game;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.ShareService;

public class ShareManager implements ShareService
{
	/**
	 * Pairs a package name with whether the scan found an activity from it; installed starts false
	 * and only loadInstalledTargets sets it.
	 */
	private class ShareTarget
	{
		public String packageName;
		public boolean installed;
		
		ShareTarget(String packageName)
		{
			this.packageName = packageName;
			this.installed = false;
		}
	}
	
	String shareUrl;
	
	Activity activity;
	Context context;
	
	private Map<SharePlatform, ShareTarget> targets = new HashMap<SharePlatform, ShareTarget>();
	
	/**
	 * Set once the scan has run and never reset, so an app installed later is not seen by this
	 * instance.
	 */
	boolean checked = false;
	
	public ShareManager(Activity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
		
		targets.put(SharePlatform.WHATSAPP, new ShareTarget("com.whatsapp"));
		targets.put(SharePlatform.FACEBOOK, new ShareTarget("com.facebook.katana"));
		targets.put(SharePlatform.FACEBOOK_MESSENGER, new ShareTarget("com.facebook.orca"));
		targets.put(SharePlatform.TWITTER, new ShareTarget("com.twitter.android"));
		
		shareUrl = "https://play.google.com/store/apps/details?id="+context.getPackageName();
	}
	
	private void loadInstalledTargets()
	{
		android.content.Intent mainIntent = new Intent();
		mainIntent.setAction(android.content.Intent.ACTION_SEND);
		mainIntent.setType("text/plain");
		
		List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
		
		if (!pkgAppsList.isEmpty())
		{
			for(ResolveInfo info : pkgAppsList)
			{
				String packageName = info.activityInfo.packageName;
				
				for(SharePlatform key : targets.keySet())
				{
					ShareTarget target = targets.get(key);
					
					// Matching uses contains, so a resolved package whose name includes the target
					// string also counts; break stops at the first platform matched for each
					// resolved package.
					if (packageName.contains(target.packageName))
					{
						target.installed = true;
						targets.put(key, target);
						
						break;
					}
				}
			}
		}
		
		checked = true;
	}
	
	private void sendIntent(String msg, String targetPackage, String title, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		
		// With a filename, the file is exposed through a FileProvider content URI set as both
		// EXTRA_STREAM and ClipData, with read permission granted so the receiving app can open
		// it.
		if (filename != null)
		{
			intent.setType("image/png");
			
			Uri uri = FileProvider.getUriForFile(activity, "com.zallalia.fastlikeafox.provider",
			          app.Engine.Files.resolve(filename).file());
			
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setClipData(ClipData.newRawUri("", uri));
			 
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		}
		else
			intent.setType("text/plain");
		
		// A target package sends straight to that app; with none, the system chooser is shown
		// under title.
		if (targetPackage != null)
		{
			intent.setPackage(targetPackage);
			
			activity.startActivity(intent);
		}
		else
		{
			Intent chooser = Intent.createChooser(intent, title);
			
			activity.startActivity(chooser);
			
		}
	}
	
	@Override
	public void shareText(String msg, String title, String filename)
	{
		sendIntent(msg, null, title, filename);
	}
	
	@Override
	public void shareTo(SharePlatform sharePlatform, String msg, String filename)
	{
		// Platforms not in the map are ignored silently; title is null because no chooser is
		// shown.
		if (targets.containsKey(sharePlatform))
		{
			if (!checked)
				loadInstalledTargets();
			
			ShareTarget target = targets.get(sharePlatform);
			sendIntent(msg, target.packageName, null, filename);
		}
	}

	@Override
	public String getShareUrl()
	{
		return shareUrl;
	}

	@Override
	public boolean isInstalled(SharePlatform sharePlatform)
	{
		// Stays false for platforms outside the map; otherwise the scan runs on first use and the
		// cached flag is returned.
		boolean result = false;
		
		if (targets.containsKey(sharePlatform))
		{
			if (!checked)
				loadInstalledTargets();
			
			ShareTarget target = targets.get(sharePlatform);
			result = target.installed;
		}
		
		return result;
	}

}
