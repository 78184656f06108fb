/*
 * Base class for banner ad providers. It picks a banner size that fits the screen, tracks how
 * often a provider has been shown against a show limit, and records impressions and clicks under
 * the provider's name. Each public lifecycle call (create, show, hide, pause, resume, refresh,
 * close) updates local state at once. It then starts an empty AsyncTask whose onPostExecute calls
 * the matching subclass *Internal method on the UI thread. The AdManager set through setAdManager
 * supplies the activity, layout target, alignment and config container, and receives success and
 * failure callbacks, so it must be set before any lifecycle call.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.statistics.AdStatisticRecorder;
import com.google.android.gms.ads.AdSize;

import java.util.List;

@SuppressLint("NewApi")
public abstract class AdProvider {
    private static final int DEFAULT_BANNER_WIDTH = 320;
    private static final int DEFAULT_BANNER_HEIGHT = 50;
    /**
     * Each row holds the enum value, width and height in dp. Lookups index rows by
     * BannerSizes.getValue(), so row order must match the enum values. Only columns 1 (width) and
     * 2 (height) are read.
     */
    private static final int[][] bannerSizeMap = {
	{	BannerSizes.BANNER_120X20.getValue()	,	120	,	20	},
	{	BannerSizes.BANNER_120X600.getValue()	,	120	,	600 },
	{	BannerSizes.BANNER_168X28.getValue() 	,	168	,	28 	},
	{	BannerSizes.BANNER_216X36.getValue() 	,	216	,	36	},
	{	BannerSizes.BANNER_300X50.getValue() 	,	300	, 	50	},
	{	BannerSizes.BANNER_320X50.getValue()	,	320	,	50	},
	{	BannerSizes.BANNER_300X250.getValue()	,	300	,	250	},
	{	BannerSizes.BANNER_468X60.getValue()	,	468	,	60	},	
	{	BannerSizes.BANNER_480X60.getValue()	,	480	,	60	},	
	{	BannerSizes.BANNER_728X90.getValue() 	,	728	,	90	},		
    };
	
	protected enum BannerSizes
	{
		BANNER_120X20	( 0 ),
		BANNER_120X600	( 1 ),
		BANNER_168X28 	( 2 ),
		BANNER_216X36 	( 3 ),
		BANNER_300X50 	( 4 ),
		BANNER_320X50	( 5 ),
		BANNER_300X250 	( 6 ),
		BANNER_468X60	( 7 ),
		BANNER_480X60	( 8 ),
		BANNER_728X90	( 9 );
		// each new size also needs an entry in bannerSizeMap at the index of its value
		
		private final int value;
		BannerSizes(int value) { this.value = value; } 
		public final int getValue() { return value; }
		/**
		 * Relies on the declaration order matching the values 0..9. An integer outside that range
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static BannerSizes fromInteger(int i) { return BannerSizes.values()[i]; }
		
		// if a sizes should be handled specially by the adprovider 
		// where the provider supports multiple bannersizes with defined sizes, add it here!
		public static AdSize toAdSize(BannerSizes size)
		{
			// Sizes not listed below fall back to the 320x50 AdSize.BANNER. For example,
			// BANNER_120X600 and BANNER_168X28 both map to AdSize.BANNER.
			AdSize adSize = AdSize.BANNER;
			switch(size) {
			case BANNER_300X250: adSize = AdSize.MEDIUM_RECTANGLE; break;
			case BANNER_468X60: adSize = AdSize.FULL_BANNER; break;
			case BANNER_728X90: adSize = AdSize.LEADERBOARD; break;
			}
			return adSize;
		}
	}
	
	/**
	 * Returns {width, height}, which is the reverse of the table's column order. For example,
	 * BANNER_468X60 has value 7, so row 7 gives {468, 60}.
	 */
	protected static int[] getBannerSizeValues(BannerSizes size)
	{
		int s = size.getValue();
		int height = bannerSizeMap[s][2];
		int width = bannerSizeMap[s][1];		
		AdUtils.log("Getting sizevalues "+size+" val: "+size.getValue());
		int[] arr = {width,height};
		AdUtils.log(width+"X"+height);
		return arr; 	
	}
	
	@SuppressLint("NewApi")
	protected static BannerSizes getOptimalSlotSize(Activity activity, List<BannerSizes> list)
	{
		// default density
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		double dens = metrics.density;
		double width = metrics.widthPixels;
		// The available height is only a fraction of the screen height. For example, 1920 px /
		// 5.625 gives about 341.3 px, while the full pixel width stays available.
		double height = metrics.heightPixels / 5.625;
		
		// On API 17 and later, getRealMetrics replaces the first reading with the full display
		// size, including areas taken by system decorations.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			DisplayMetrics metrics2 = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics2);
			dens = metrics2.density;
			width = metrics2.widthPixels;
			height = metrics2.heightPixels / 5.625;
			AdUtils.log("Used getRealMetrics to find optimal size");
		}
		
		// if width < height, assume an invalid portrait state and swap them
		if(width < height){
			AdUtils.log("width > height, assuming invalid portrait state, switching.");
			double temp = width;
			width = height;
			height = temp;
		}
		
		
		AdUtils.log("Density: " + dens +" "+width + "X" + height);
		
		BannerSizes returnSize = BannerSizes.BANNER_320X50;
		// The first entry that fits wins, so callers control preference through list order. With
		// density 2, width 1080 and height 341.3, 728x90 needs 1456 px and fails, while 468x60
		// needs 936x120 and is returned. If the list is empty or nothing fits, BANNER_320X50 is
		// returned even if it does not fit.
		for (BannerSizes curSize : list)
		{
			int sizeInt = curSize.getValue();
			int curHeight = bannerSizeMap[sizeInt][2];
			int curWidth = bannerSizeMap[sizeInt][1];

			AdUtils.log("Testing "+curSize);
			
			if(	curWidth * dens <= width &&
				curHeight * dens <= height)
			{
				returnSize = curSize;				
				AdUtils.log("Optimal slot size found: " + curSize);
				return returnSize;
			}						
		}
		
		AdUtils.log("Default banner returned " + returnSize);
		
		return returnSize;

	}
	
	protected enum AdRequestErrors
	{
		ERROR_CODE_INTERNAL_ERROR	( 0 ),
		ERROR_CODE_INVALID_REQUEST	( 1 ),
		ERROR_CODE_NETWORK_ERROR	( 2 ),
		ERROR_CODE_NO_FILL			( 3 );
			
		private final int value;
		AdRequestErrors(int value) { this.value = value; } 
		public final int getValue() { return value; }
		/**
		 * Codes 0..3 map by position. Any other integer throws ArrayIndexOutOfBoundsException.
		 */
		public static AdRequestErrors fromInteger(int i) { return AdRequestErrors.values()[i]; }
	}
	
	private AdManager mAdManager = null;
	/**
	 * Numeric provider IDs. -1 is also the initial value of mProviderID until setProviderID is
	 * called.
	 */
	public static final int BANNER_PROVIDER_NOT_SET = -1;
	public static final int BANNER_PROVIDER_ADMOB = 0;
	public static final int BANNER_PROVIDER_AMAZON = 1;
	public static final int BANNER_PROVIDER_FACEBOOK = 2;
	public static final int BANNER_PROVIDER_TALRIRA = 3;
	public static final int BANNER_PROVIDER_INMOBI = 4;
	public static final int BANNER_PROVIDER_MADVERTISE = 5;
	public static final int BANNER_PROVIDER_MILLENNIAL = 6;
	public static final int BANNER_PROVIDER_MOBFOX = 7;
	public static final int BANNER_PROVIDER_MOPUB = 8;
	public static final int BANNER_PROVIDER_SAMSUNG = 9;
	public static final int BANNER_PROVIDER_SMAATO = 10;
	public static final int BANNER_PROVIDER_INNERACTIVE = 11;	
	protected boolean isHidden = false;
	/**
	 * 0 means unused since construction or resetUsage. In that state getTimeSinceLastUsed returns
	 * the full current epoch time in milliseconds.
	 */
	private long mLastTimeUsed = 0;
	
	protected boolean mTimerActive = false;
	/**
	 * Counts shows since the last create. It changes only through incrementTimesShown and the
	 * reset in create's task.
	 */
	int mTimesShown = 0;
	/**
	 * Defaults to 3. create and refresh replace it only with a positive limit from
	 * ApplicationInfo.
	 */
	protected int mShowLimit = 3;

	private boolean adVisible = false;
	
	public boolean isAdVisible() {
		return adVisible;
	}

	public abstract String getName();
	public abstract void setName(String name);	
	
	private boolean testMode = false;
	
	/**
	 * Refers to the provider itself, so the anonymous tasks and AdManager callbacks can pass the
	 * provider.
	 */
	protected AdProvider instance = null; 
	
	public AdProvider()	{	instance = this; }
	
	protected RelativeLayout.LayoutParams adParams = null;

	private boolean mForceStayOnCurrentProvider = false;
	private int mProviderID = -1;
	
	public void setProviderID(int ID)
	{
		mProviderID = ID;
	}
	
	public int getProviderID()
	{
		return mProviderID;
	}
	
	/**
	 * Allows multiple native providers to exist in play multiple times without show limit being already reached.
	 */
	public void updateName(int id)
	{
		if(id > 0){
			setName( getName() + (id + 1) );
		}
	}
	
	private void setShowLimit(int showLimitNew)
	{
		AdUtils.log("Show limit changed to "+showLimitNew+" for "+getName());
		mShowLimit = showLimitNew;
	}
	
	public boolean canRefresh()
	{
		// With a limit of 3, this returns true while 0, 1 or 2 shows have been counted. At 3 it
		// returns false unless the debug override is set.
		return (mTimesShown < mShowLimit) || mForceStayOnCurrentProvider;
	}
	
	public void incrementTimesShown()
	{
		mTimesShown++;
		AdUtils.log("Times shown: "+mTimesShown + " / "+ mShowLimit);
	}
	
	// If set to trues this adprovider will not check on showlimit and allow showing unlimitedly
	public void _debugForceStayOnCurrentProvider(boolean bValue)
	{	
		mForceStayOnCurrentProvider = bValue;
	}
	
	public void setAdManager(AdManager adManager)
	{
		mAdManager = adManager;		
	}		
	
	protected int getXAlignment()
	{
		return mAdManager.getXAlignment();
	}

	protected int getYAlignment()
	{
		return mAdManager.getYAlignment();
	}
	
	protected AdManager getAdManager()
	{
		return mAdManager;
	}	
	
	protected void onAdViewFailed()
	{
		mAdManager.onAdViewFailed(instance);
	}
	
	protected Activity getActivity()
	{
		return mAdManager.getActivity();
	}

	protected void trackPageView(String pageView){
		mAdManager.trackPageView(pageView);
	}
	
	protected abstract void createInternal(boolean testMode);
	protected abstract void showInternal();
	protected abstract void hideInternal();
	protected abstract void refreshInternal();
	protected abstract void resumeInternal();
	protected abstract void pauseInternal();		
	protected abstract void closeInternal();
	
	protected boolean portraitOnly = false;
	protected boolean createDone = false;
	
	public boolean IsCreateDone()
	{
		return createDone;
	}
	
	protected RelativeLayout getAdTarget()
	{
		return mAdManager.getAdTarget();
	}
	
	/**
	 * The show limit is read synchronously before the task starts. A missing container or info
	 * leaves the current limit unchanged.
	 */
	public void create(final boolean testMode)
	{
		this.testMode = testMode;
		IResultContainer container = mAdManager.getContainer();
		if(container != null )
		{
			ApplicationInfo info = container.getApplicationInfo();
			if(info != null)
			{
				int newLimit = info.getProviderShowLimit(this.getName());
				if(newLimit > 0){
					setShowLimit(newLimit);
				}else{
					AdUtils.log("Show limit read failed");
				}
			}
		}
				
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result) 
			{
				// Only creates default params (wrap content, centered, bottom) if none exist yet.
				// A subclass that set adParams earlier keeps its own.
				if(adParams == null)
				{
					adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					AdUtils.log("adParams initialized");
				}
				
				// Resetting the counter here makes each create start a fresh show-limit cycle
				// before the subclass loads its ad.
				mTimesShown = 0;
				createInternal(testMode);
				AdUtils.log(name + " - After Ad Load");
			}
		};
		bgTask.testMode = testMode;
		bgTask.name = this.getName();
		// On API 11 and later, tasks use the parallel pool instead of the default serial executor,
		// so one provider's task does not wait behind others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		} else {
			bgTask.execute();    	    	
		}
	}
	
	public final void pause() {
		AdUtils.log("Called AdPause on " + this.getName());
		// Visibility is cleared at once, while pauseInternal only runs once the task posts back.
		adVisible = false;
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result) 
			{
				pauseInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			bgTask.execute();
	}
	
	
	private boolean mImpressionRecorded = false;
	
	
	@SuppressLint("NewApi") 
	public final boolean resume() {
		AdUtils.log("Called AdResume on " + this.getName());
				
		// Records the impression deferred by onAdViewSuccess, at most once until that flag is
		// cleared again.
		if(!mImpressionRecorded){
			mImpressionRecorded = true;
			Log.e("","recording impression, wasnt recorded earlier");
			recordImpression();
		}
		
		// Unlike canRefresh, this uses a strict comparison. With a limit of 3, resume still
		// succeeds at 3 shows and fails from 4. On failure, the manager is told and resumeInternal
		// is not scheduled.
		if(mTimesShown > mShowLimit){
			AdUtils.log("Can't resume, showlimit reached");
			mAdManager.onAdViewFailed(instance);
			return false;
		}
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result) 
			{
				resumeInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bgTask.execute();
		}
		
		return true;
	}
		
	public final void refresh() {
		AdUtils.log("Refresh " + this.getName());
	
		// The limit is re-read on every refresh, so a changed configuration takes effect without a
		// new create.
		IResultContainer container = mAdManager.getContainer();
		if(container != null )
		{
			ApplicationInfo info = container.getApplicationInfo();
			if(info != null)
			{
				int newLimit = info.getProviderShowLimit(this.getName());
				if(newLimit > 0){
					setShowLimit(newLimit);
				}else{
					AdUtils.log("Show limit read failed");
				}
			}
		}
		
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result) 
			{
				refreshInternal();
			}
		};
		
		bgTask.testMode = testMode; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bgTask.execute();
		}
	}
	
	public final void close() {
		adVisible = false;
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result) 
			{
				closeInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bgTask.execute();
		}
	}
	
	public void markUsage() {
		mLastTimeUsed = System.currentTimeMillis();
	}
	
	public long getTimeSinceLastUsed() {
		// The result is the elapsed milliseconds since markUsage.
		return System.currentTimeMillis() - mLastTimeUsed; 
	}
	
	public void resetUsage() {
		mLastTimeUsed = 0;
	}
	
	public final void show() {
		adVisible = true;
		Log.e("", "at show");
		// Catches an impression deferred because the ad loaded outside the SHOW_ADS state.
		if(!mImpressionRecorded){
			Log.e("", "impression not recorded earlier, record now");
			recordImpression();
		}
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result)
			{
				showInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bgTask.execute();
		}
	}
	
	public final void hide() {
		adVisible = false;	
		BackgroundTask bgTask = new BackgroundTask()
		{
			@Override
			protected void onPostExecute(Void result)
			{
				AdUtils.log("HIDE INTERNAL");
				hideInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			bgTask.execute();
	}
	
	
	
	public void recordClick()
	{
		AdStatisticRecorder.instance().recordClick(getName());
	}
	
	/**
	 * Setting the flag stops show and resume from recording the same impression a second time.
	 */
	public void recordImpression()
	{
		AdStatisticRecorder.instance().recordImpression(getName());
		mImpressionRecorded = true;
	}
	
	/**
	 * Subclasses call this when their ad has loaded. Outside SHOW_ADS the ad is paused and the
	 * flag is cleared, so the next show or resume records the impression. Otherwise the ad is
	 * shown immediately, the impression and an "adreceived/<name>" page view are recorded, and the
	 * manager is notified.
	 */
	protected void onAdViewSuccess() {
		if(AdManager.getAdManagerState() != AdManager.AdManagerState.SHOW_ADS)
		{
			AdUtils.log("Ad loaded while not in show ads state. Cancelling show");
			this.pause();
			  mImpressionRecorded = false;
				Log.e("", "did not record impression, recording in show/resume");
		}else
		{
			this.showInternal();
			  recordImpression();
			  trackPageView("adreceived/" + this.instance.getName());
			this.mAdManager.onAdViewSuccess(this.instance);
		}
	}
	
	/**
	 *  ASYNC TASK FUNCTIONALITY
	 */	
	protected class BackgroundTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Only create fills these fields, and only name is read, in its log line.
		 */
		public String name;
		public boolean testMode;
		/**
		 * Does no work. The task exists only so that onPostExecute, where every subclass hook
		 * runs, happens on the UI thread after passing through the executor.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
	}
	
}
