/*
 * Runs banner, interstitial and video ads for one activity through a message-driven state machine
 * on its own looper thread. The app configures an AdManager with chained with... calls, then calls
 * manage(), which reads stored counters and starts AdProviderThread. That thread creates
 * IncomingHandler in the static mHandler and posts MSG_TYPE_INITIALIZE_SDK; after that, public
 * calls such as showAds, onPause or showInterstitial become messages whose effect depends on the
 * static mAdManagerState. A startup request sent from a ProviderLoader background task returns
 * priority lists and key/value settings, which are saved in shared preferences and used to re-sort
 * the provider lists. Banner providers rotate by index: a working one refreshes every minute, a
 * failing one is skipped, and a full round of failures waits fifteen minutes.
 */
package com.talrira.fsadsdk.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.simple.JSONObject;

import com.talrira.fsadsdk.SettingsListener;
import com.talrira.fsadsdk.VersionListener;
import com.talrira.fsadsdk.advertising.Comparators.AdProviderComparator;
import com.talrira.fsadsdk.advertising.analytics.AnalyticsProviderFactory;
import com.talrira.fsadsdk.advertising.analytics.IAnalyticsProvider;
import com.talrira.fsadsdk.advertising.analytics.ITrackingStrategy;
import com.talrira.fsadsdk.advertising.analytics.NativeTrackingStrategy;
import com.talrira.fsadsdk.advertising.analytics.TuneMobileAppTracker;
import com.talrira.fsadsdk.advertising.json.EmptyJsonResultContainer;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.json.JsonResponseHandler;
import com.talrira.fsadsdk.advertising.json.SettingCollection;
import com.talrira.fsadsdk.advertising.providers.AdProvider;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderAdMobInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;
import com.talrira.fsadsdk.advertising.video.VideoManager;
import com.talrira.fsadsdk.advertising.video.providers.SupersonicVideoAds;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;
import com.talrira.fsadsdk.network.NetworkChangeListener;
import com.talrira.fsadsdk.network.NetworkMonitor;
import com.talrira.fsadsdk.statistics.AdStatisticRecorder;
import com.talrira.fsadsdk.statistics.AnalyticsManager;
import com.talrira.fsadsdk.statistics.Appsflyer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements NetworkChangeListener so NetworkMonitor can report connectivity changes; initialise
 * registers this instance as NetworkMonitor.listener, and onConnectivityChanged turns each change
 * into a NETWORK_OFF or NETWORK_ON message for the ad thread.
 */
public class AdManager implements NetworkChangeListener {

    public static final String TAG = "fsad-sdk";
    private static final String mSdkVersion = "1.1";

    /**
     * Static, so every AdManager in the process shares one state. Only
     * IncomingHandler.handleMessage assigns it, on the ad thread, while getters such as isPaused,
     * canShowPromotion and canShowEula read it from whichever thread calls them.
     */
    private static AdManagerState mAdManagerState = AdManagerState.NOT_INITIALIZED;

    private static final int SPECIAL_AD_TIMEOUT = 1 * 60 * 1000;
    /**
     * 60,000 ms between banner refreshes: the delay of each MSG_TYPE_SHOW_NEXT_AD after a provider
     * is created, succeeds or refreshes. showAds subtracts the time already counted in
     * mTimeCurrentAdShown from it.
     */
    private static final int AD_REFRESH_TIME_MS = 1 * 60 * 1000;
    /**
     * onResume compares this with the time since mStartupTimestamp; past it, the server priorities
     * are requested again through reloadAdPriorities.
     */
    private static final int AD_PRIORITY_RELOAD_TIME_MS = 60 * 60 * 1000; // 1hr
    /**
     * onResume calls resetProviders when the time since mPauseTime exceeds this limit.
     */
    private static final int AD_PROVIDER_RESET_TIME_MS = 5 * 60 * 1000; // 5min

    /**
     * After every banner provider has failed, providerFailed schedules the next SHOW_NEXT_AD this
     * far ahead (900,000 ms) instead of trying again at once.
     */
    private static final int ALL_PROVIDERS_FAILED_WAIT_TIME_MS = 15 * 60 * 1000; // 15min
    /**
     * clearPendingMessages removes codes 0 through 20, which covers each MSG_TYPE code below 100;
     * MSG_TYPE_SHOW_EULA_WINDOW (100) is outside that range and is never removed by it.
     */
    private static final int NUMBER_OF_MESSAGES = 21;
    /**
     * Message codes for IncomingHandler. Each state in handleMessage reacts to its own subset of
     * codes and ignores the rest, so a request sent in a state that does not list it has no
     * effect.
     */
    private static final int MSG_TYPE_SHOWADS = 1;
    private static final int MSG_TYPE_NOADS = 2;
    private static final int MSG_TYPE_SHOW_NEXT_AD = 3;
    private static final int MSG_TYPE_PROVIDER_FAILED = 4;
    private static final int MSG_TYPE_PROVIDER_SUCCESS = 5;
    private static final int MSG_TYPE_NETWORK_OFF = 7;
    private static final int MSG_TYPE_NETWORK_ON = 8;
    private static final int MSG_TYPE_AD_FREE_MODE = 9;
    private static final int MSG_TYPE_INITIALIZE_SDK = 10;
    private static final int MSG_TYPE_LOAD_INTERSTITIAL_AD = 11;
    private static final int MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE = 12;
    private static final int MSG_TYPE_SHOW_INTERSTITIAL_AD = 13;
    private static final int MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE = 14;
    private static final int MSG_TYPE_SHOW_VIDEO_AD = 15;
    private static final int MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE = 16;
    /**
     * Sent as the literal 17 by the interstitial and video listeners when a full-screen ad fails,
     * is dismissed, viewed or cancelled; it returns the SPECIAL_AD_RUNNING states to normal.
     */
    private static final int MSG_TYPE_SPECIAL_AD_DISMISSED = 17;
    private static final int MSG_TYPE_SPECIAL_AD_TIMEOUT = 18;
    /**
     * Posted by onPause and onResume after they have handled the video and interstitial managers
     * directly.
     */
    private static final int MSG_TYPE_PAUSE = 19;
    private static final int MSG_TYPE_RESUME = 20;

    /**
     * Posted by showEulaWindow with the EULAListener as msg.obj.
     */
    private static final int MSG_TYPE_SHOW_EULA_WINDOW = 100;

    /**
     * Comma-separated provider names used to order mAdProviders when nothing is stored. Not final:
     * initializeSdk and reloadAdPriorities replace it with MarketVariation.getDefaultAdPriority's
     * result, and with a three-name list if that result is empty.
     */
    static String DEFAULT_BANNER_PRIORITY = "admob2,facebook,mopub,smaato,millennial,in_mobi,admob,inneractive,smaato2,in_mobi2,facebook2";
    /**
     * Fallback orders for interstitials and video, used by the load helpers when no server list
     * has been saved yet.
     */
    static String DEFAULT_INTERSTITIAL_PRIORITY = "mopubInt,admobInt,chartboostInt,leadboltInt,facebookInt,millennialInt,smaatoInt,inneractiveInt,in_mobiInt";
    static String DEFAULT_VIDEO_PRIORITY = "adcolonyVid,chartboostVid,vungleVid,nativexVid,unityadsVid,supersonicVid";

    /**
     * Name of the private SharedPreferences file used by the getPref and setPref helpers for
     * counters, stored priorities, ADFREE_MODE and the rating counters.
     */
    private static final String PREFS_NAME = "ADMANAGER_SETTINGS";
    /**
     * Filled by increaseStartupCounter with the stored value before its increment, so the first
     * launch holds 0 while 1 is written back.
     */
    private static int mStartupCount = 0;
    private static int mStartupCountWithCurrentVersion = 0;
    /**
     * Set when the class loads and again after each hourly priority reload in onResume.
     */
    private static long mStartupTimestamp = System.currentTimeMillis();
    /**
     * Built as versionCode "/" versionName in the constructor, e.g. "12/1.4"; stays "NO_ID" if the
     * package lookup fails. Used in the "appStartup/" page view.
     */
    private String mAppVersionId = "NO_ID";
    /**
     * Banner refresh bookkeeping: showAds adds mAdShowTime minus mAdHideTime to
     * mTimeCurrentAdShown to work out what is left of the refresh interval, and showNextAd resets
     * the total to zero.
     */
    private long mAdShowTime = 0;
    private long mAdHideTime = 0;
    private long mTimeCurrentAdShown = 0;
    /**
     * Set true on the ad thread right after mHandler is created, so callers can check isReady
     * before posting.
     */
    private boolean mIsReady = false;
    /**
     * Last result of checkNetworkConnection. Starts true and is copied into
     * NetworkMonitor.isConnected by initialise.
     */
    boolean mHasNetworkConnection = true;
    /**
     * Fetched lazily by checkNetworkConnection the first time an activity is available, then
     * reused.
     */
    ConnectivityManager mConnectivityManager = null;

    /**
     * Created once by manage(); later manage() calls keep it. resetProviders,
     * getCurrentAdProviderName and the _debug methods dereference it, so they need manage() to
     * have run.
     */
    private AdProviderThread adProviderThread = null;
    /**
     * Banner providers in display order. Each time a priority list is applied the list is replaced
     * by AdProviderComparator.sort's result rather than edited, while the rotation index in
     * AdProviderThread is left unchanged.
     */
    private List<AdProvider> mAdProviders = new ArrayList<AdProvider>();

    /**
     * Handler on the ad thread's looper, null until AdProviderThread.run creates it.
     * showInterstitial, enableAdFreeMode, onPause, onResume and onConnectivityChanged post to it
     * without a null check, so they must run after the thread has started.
     */
    static Handler mHandler = null;
    Activity mActivity = null;
    /**
     * Layout banner providers are placed into, handed out by getAdTarget and replaceable through
     * withLayout.
     */
    private RelativeLayout mAdTargetLayout;
    /**
     * Set by start(). stop and onPause return early while it is false; onResume does so only when
     * banner providers exist.
     */
    private boolean mIsStarted = false;
    /**
     * Passed to MarketVariation to choose default priorities and the platform name; askRating
     * skips the dialog entirely for the value 8.
     */
    private static int mMarketVariation = 0;
    /**
     * Set by inTestMode: lets mTestAdProviderList replace the banner order, is passed to each
     * provider's create, and makes isPackageInstalled report false.
     */
    private boolean TEST_MODE = false;
    private String mAnalyticsId = "";
    /**
     * Both take effect only when non-empty: the provider list only in test mode, and the package
     * name in place of the real one in the startup request.
     */
    private String mTestAdProviderList = "";
    private String mTestPackageName = "";
    protected final long REFRESH_LIMIT = 60000;
    /**
     * Passed to the cross-promotion manager each time runCrossPromotion loads promotions.
     */
    LinkListener mLinkListener = null;
    private SettingsListener mSettingsListnener = null;

    /**
     * Provider type handed to AnalyticsProviderFactory.create; 1 unless withAnalyticsProvider sets
     * another.
     */
    private int mAnalyticsProvider = 1;
    /**
     * Created by startAnalyticsSession only when an analytics ID is set and cleared by
     * stopAnalyticsSession; trackPageView and setAnalyticsCategoryId check it for null.
     */
    private IAnalyticsProvider mTracker = null;
    /**
     * An AsyncTask can execute only once, so reloadAdPriorities builds a new ProviderLoader before
     * each later run and only after the previous one has FINISHED.
     */
    private ProviderLoader mProviderLoader = new ProviderLoader();
    /**
     * Set true by ProviderLoader.onPostExecute whether the server list or the stored list was
     * applied.
     */
    protected boolean mReceivedPriorities = false;
    private boolean mAppReleaseTimeoutDisabled = false;
    /**
     * Dismissed by cancelCrossPromotion whenever a full-screen ad or hideAds takes over, if it has
     * been set.
     */
    private HtmlCrossPromotionDialog mAppReleaseCheck = null;
    private AppRatingDialog mAppRatingDialog = null;
    /**
     * Server root for startup and promotion requests. Paths such as "api/startup_request" are
     * appended directly, which is why withBaseServerAddress adds a trailing "/".
     */
    String mBaseAddress = "http://ads.example:3000/";
    /**
     * Conversion tracker created by withTuneTracking; onResume forwards to it when set.
     */
    private TuneMobileAppTracker mTuneMobileAppTracker;
    /**
     * Two forms of extra request data: the string is appended to the GET URL and extended by
     * getCountryCodes with "&networkMcc=" and "&simMcc=" pairs, while the map is merged key by key
     * into the POST body.
     */
    private String mAdditionalRequestParams = "";
    private HashMap<String, String> mAdditionalReqParams = null;
    /**
     * Created in the constructor; promotion loading, events and the promotion queries all go
     * through it.
     */
    CrossPromotionManager mCrossPromotionManager;
    /**
     * Read from the ApplicationSettings key "AdvertisingId" by initialise, then overwritten in
     * initializeSdk when the advertising ID client succeeds.
     */
    private String mAdvertisingId = null;
    /**
     * Integer.MIN_VALUE after initialise means no "LimitedTracking" setting; any other value
     * overrides the device flag in isLimitAdTrackingEnabled.
     */
    private int mLimitAdTrackingEnabled;
    private int mProviderShowLimit = 0;
    /**
     * First three characters of the network and SIM operator codes, set by getCountryCodes; stay
     * empty if unavailable.
     */
    private String mNetworkMcc = "";
    private String mSimMcc = "";
    /**
     * Upper-case country of the activity's locale, set by manage() before initialise; used for
     * default priorities and in the first-banner page view.
     */
    private String mLocale = null;
    /**
     * Parsed startup response. An EmptyJsonResultContainer after a non-200 reply, and null until a
     * request has finished. Read by hasPromotions, showEulaWindow and saveSettingsFromContainer.
     */
    private IResultContainer mContainer = null;
    /**
     * Null unless withAnalyticsProvider was called; then the given strategy, or a
     * NativeTrackingStrategy when none was passed.
     */
    private ITrackingStrategy mTrackingStrategy = null;
    /**
     * versionCode of the app package, 0 if the lookup failed; increaseStartupCounter compares it
     * with the stored "last_versioncode".
     */
    private int mCurrentVersionCode = 0;
    private boolean mReorderByServer = false;
    /**
     * When true, initializeSdk and reloadAdPriorities neither sort nor load banner providers, and
     * no startup request is made, while interstitials and video are still set up.
     */
    private boolean mWithoutAds = false;
    /**
     * Chooses getJsonFromServer (GET with a query string) over the default getJsonFromServerPost.
     */
    private boolean mGetRequest = false;
    /**
     * RelativeLayout rules exposed through getXAlignment and getYAlignment; the defaults place
     * banners bottom-centre.
     */
    private int mXAlignment = RelativeLayout.CENTER_HORIZONTAL;
    private int mYAlignment = RelativeLayout.ALIGN_PARENT_BOTTOM;
    /**
     * Advertising ID info read in initializeSdk; null if that lookup threw, in which case
     * isLimitAdTrackingEnabled falls back to false.
     */
    private AdvertisingIdClient.Info mAdInfo = null;
    /**
     * First-banner statistics: until a banner first succeeds, providerFailed counts failures and
     * collects names, and providerSuccess reports both once as a "firstbanner/" page view.
     */
    private boolean mFirstBannerShown = false;
    private long mFirstBannerRequestTimestamp = 0;
    private int mFailedProviderCountBeforeFirstSucceeded = 0;
    private String mFailedProvidersBeforeFirstSucceeded = "";
    /**
     * Set by onPause. It is 0 before the first pause, so the first onResume always sees more than
     * five minutes and resets the providers.
     */
    private long mPauseTime = 0;
    /**
     * Name of the banner provider last created by createProvider, shown by
     * getCurrentAdProviderName.
     */
    private String mCurrentAdProviderName = "";
    /**
     * Null until enableVideoAds; the video methods log and do nothing while it is null.
     */
    private VideoManager mVideoAdManager = null;
    /**
     * Called on the ad thread right after initializeSdk has handled MSG_TYPE_INITIALIZE_SDK.
     */
    private IFSAdSdkListener mSdkInitializedListener = null;
    /**
     * Created in the constructor with mInterstitialEventListener, which is already built because
     * field initialisers run before the constructor body.
     */
    InterstitialManager mInterstitialManager = null;
/**
 * Routes interstitial callbacks to the manager's shared handler. Only failure, dismissal and total
 * provider failure post message 17.
 */
    private InterstitialEventListener mInterstitialEventListener = new InterstitialEventListener() {

    @Override
    public void receivedAd()
    {
    }

    @Override
    public void failedToReceiveAd()
    {
        // Posting MSG_TYPE_SPECIAL_AD_DISMISSED lets a SPECIAL_AD_RUNNING state go back to banners
        // or to NO_ADS; in other states the message is ignored.
        AdManager.mHandler.sendEmptyMessage(17);
    }

    @Override
    public void interactionWithAd()
    {
    }

    @Override
    public void onShow()
    {
    }

    @Override
    public void onDismiss()
    {
        AdManager.mHandler.sendEmptyMessage(17);
    }

    @Override
    public void onLoad()
    {
    }

    @Override
    public void allProvidersFailed()
    {
        AdManager.mHandler.sendEmptyMessage(17);
    }
    };

    // Passed to the video manager; reports back to the state machine and the user listener
    private IVideoAdListener mVideoAdListener = new IVideoAdListener() {

    @Override
    public void onAdFailed()
    {
        // Message 17 is posted before the app's listener is told, in all three callbacks.
        AdManager.mHandler.sendEmptyMessage(17);
        // The app's own listener is optional; without it only the handler hears about the result.
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdFailed();
    }

    @Override
    public void onAdViewed()
    {
        AdManager.mHandler.sendEmptyMessage(17);
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdViewed();
    }

    @Override
    public void onAdCancelled()
    {
        AdManager.mHandler.sendEmptyMessage(17);
        if(manager.mUserVideoAdListener != null)
            manager.mUserVideoAdListener.onAdCancelled();
    }
    // Alias for the outer instance used by the callbacks above; field initialisers run when the
    // anonymous object is built, before any callback can fire.
    final AdManager manager = AdManager.this;
    };

    /**
     * The app's video listener, stored only by the first enableVideoAds call; the callbacks above
     * forward to it after posting message 17.
     */
    IVideoAdListener mUserVideoAdListener;

    /**
     * Told about minimum and latest versions after a successful POST startup reply.
     */
    private VersionListener mVersionListener;
    private NetworkListener mNetworkListener;

    /**
     * Only records collaborators and reads the package version; nothing is posted or started here.
     * mHandler stays null until manage() starts the ad thread, and the exception handler built
     * here is attached to that thread there.
     */
    public AdManager(Activity activity, RelativeLayout layout, LinkListener linkListener, IFSAdSdkListener sdkListener, CrossPromotionListener crossPromotionListener) {
        uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // Only logs. The throwable is not passed to any other handler, and its stack trace is not
        // recorded.
        AdUtils.log("UNCAUGHT EXCEPTION");
        AdUtils.log(throwable.getMessage());
    }
        };
        try {
            // A NameNotFoundException leaves mAppVersionId as "NO_ID" and mCurrentVersionCode as
            // 0.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            mAppVersionId = pInfo.versionCode + "/" + pInfo.versionName;
            mCurrentVersionCode = pInfo.versionCode;
            AdUtils.log("Current mCurrentVersionCode " + mAppVersionId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mActivity = activity;
        mAdTargetLayout = layout;
        mLinkListener = linkListener;

        // The interstitial manager reports back through mInterstitialEventListener, which drives
        // the state machine with message 17.
        mInterstitialManager = new InterstitialManager(this, mActivity, mInterstitialEventListener);

        this.mSdkInitializedListener = sdkListener;
        mCrossPromotionManager = new CrossPromotionManager(this, crossPromotionListener);
    }

    public boolean isReady() {
        return mIsReady;
    }

    public static AdManagerState getAdManagerState() {
        return mAdManagerState;
    }

    /**
     * Called from manage() on the caller's thread before the ad thread starts: it registers with
     * NetworkMonitor, loads stored advertising-ID settings, reads operator codes and counts one
     * startup.
     */
    private void initialise(Activity activity, LinkListener linkListener) {

        AdUtils.log("Initialising AdManager with baseAddress: " + mBaseAddress);
        mActivity = activity;
        mLinkListener = linkListener;
        // Seeds NetworkMonitor with the last known state, which is still the initial true unless
        // checkNetworkConnection has already run.
        NetworkMonitor.isConnected = mHasNetworkConnection;
        NetworkMonitor.listener = this;
        mAdvertisingId = ApplicationSettings.getValueString(mActivity, "AdvertisingId", null);
        mLimitAdTrackingEnabled = ApplicationSettings.getValueInt(mActivity, "LimitedTracking", Integer.MIN_VALUE);
        // Runs before any startup request so the MCC fields and the extra GET parameters are
        // filled in by the time ProviderLoader sends it.
        getCountryCodes();

        AdStatisticRecorder.init(this, getPackageName());
        // Each manage() call counts as a startup, and each onResume adds another.
        increaseStartupCounter();
    }

    public AdManager withLayout(RelativeLayout layout) {
        mAdTargetLayout = layout;
        return this;
    }

    public RelativeLayout getAdTarget() {
        return mAdTargetLayout;
    }

    public AdManager withLogging() {
        AdUtils.logEnabled = true;
        return this;
    }

    public AdManager withSettingsListener(SettingsListener listnener) {
        mSettingsListnener = listnener;
        return this;
    }

    /**
     * Starts an AdvertisingIdTask; only exceptions thrown while launching it are caught here, and
     * this method does not wait for the task.
     */
    public AdManager withAdvertisingId() {
        try {
            new AdvertisingIdTask(AdManager.this).execute();
        } catch (Exception e) {
            AdUtils.log("Could not get the advertising ID: " + e.getMessage());
        }
        return this;
    }

    public AdManager withTestPackageName(String packageName) {
        mTestPackageName = packageName;
        return this;
    }

    /**
     * Providers added before manage() take part in the first sort in initializeSdk. updateName
     * receives how many providers with the same ID are already in the list, e.g. 1 when a second
     * provider with ID 3 is added.
     */
    public AdManager withAdProvider(AdProvider provider) {
        provider.setAdManager(this);

        // name the provider by how many providers with the same ID exist
        provider.updateName(getProviderCountByID(provider.getProviderID()));

        AdUtils.log("Adding banner support for the " + provider.getName() + " network");

        mAdProviders.add(provider);
        return this;
    }

    /**
     * Removing the provider being shown does not stop it: the thread keeps it as mCurrentProvider
     * until the next switch, and createProvider wraps an index that now lies past the end.
     */
    public AdManager removeAdProvider(AdProvider adProvider) {
        if (mAdProviders.contains(adProvider)) {
            mAdProviders.remove(adProvider);
        }
        return this;
    }

    public AdManager withInterstitialProvider(InterstitialProvider interstitialProvider) {
        AdUtils.log("Adding interstitial support for the " + interstitialProvider.getName() + " network");
        mInterstitialManager.addInterstitialProvider(interstitialProvider);
        return this;
    }

    public AdManager withMarketVariation(int marketVariation) {
        mMarketVariation = marketVariation;
        return this;
    }

    /**
     * Tags the new interstitial provider with ID 1 before registering it with the interstitial
     * manager.
     */
    public AdManager addInterstitialProviderAdMob(String interstitialAdUnitId, String interstitialGuaranteedAdUnitId,
                                                  InterstitialListener interstitialListener) {
        InterstitialProvider provider = new AdProviderAdMobInterstitial(interstitialAdUnitId, interstitialGuaranteedAdUnitId, interstitialListener);
        provider.setProviderID(1);
        withInterstitialProvider(provider);
        return this;
    }


    /**
     * Requires enableVideoAds first. The provider with ID 4 is created only on the first call,
     * with the stored "AdvertisingId" setting if present or UniqueID otherwise; every call still
     * adds ID 4 to the given group, so two calls place one provider in two groups.
     */
    public AdManager addVideoAdProviderSupersonic(String appKey, int groupID) {
        if (mVideoAdManager != null) {
            if (!mVideoAdManager.checkIfProviderExists(4)) {
                String advertisingId = ApplicationSettings.hasValue(mActivity, "AdvertisingId")
                        ? ApplicationSettings.getValueString(mActivity, "AdvertisingId", UniqueID.id(mActivity))
                        : UniqueID.id(mActivity);

                withVideoAdProvider(new SupersonicVideoAds(getActivity(), appKey, advertisingId));
            }
            mVideoAdManager.addVideoAdProviderToGroup(4, groupID);
        } else {
            AdUtils.log("ERROR: EnableVideoAds() should be called first!");
        }
        return this;
    }

    private void withVideoAdProvider(VideoAdProvider provider) {
        if (mVideoAdManager == null) {
            AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
        } else {
            mVideoAdManager.addVideoAdProvider(provider);
        }
    }

    /**
     * Only the first call has an effect; a later listener is ignored. VideoManager gets
     * mVideoAdListener rather than the app's listener, so the state machine sees each result
     * before the app does.
     */
    public AdManager enableVideoAds(IVideoAdListener listener) {
        if (mVideoAdManager == null) {
            mVideoAdManager = new VideoManager(this, mVideoAdListener);
            mUserVideoAdListener = listener;
        }
        return this;
    }

    public boolean hasVideoCampaigns(int groupID) {
        if (mVideoAdManager == null) {
            AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
            return false;
        } else {
            return mVideoAdManager.hasCampaigns(groupID);
        }
    }

    /**
     * Queues MSG_TYPE_SHOW_VIDEO_AD with the group boxed in msg.obj, which handleMessage unboxes.
     * Only SHOW_ADS and NO_ADS act on it; the ad-free states need showVideoAdEvenIfAdFree.
     */
    public void showVideoAd(int groupID) {
        if (mVideoAdManager == null) {
            AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
        } else {
            Message msg = new Message();
            msg.what = MSG_TYPE_SHOW_VIDEO_AD;
            msg.obj = new Integer(groupID);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Accepted in SHOW_ADS and NO_ADS like showVideoAd, and also in both ad-free states, where the
     * video plays without a state change.
     */
    public void showVideoAdEvenIfAdFree(int groupID) {
        if (mVideoAdManager == null) {
            AdUtils.log("Video ads not enabled, call enableVideoAds() first!");
        } else {
            Message msg = new Message();
            msg.what = MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE;
            msg.obj = new Integer(groupID);
            mHandler.sendMessage(msg);
        }
    }

    public AdManager inTestMode() {
        TEST_MODE = true;
        return this;
    }

    public AdManager withProviderLimit(int nLimit) {
        mProviderShowLimit = nLimit;
        return this;
    }

    public AdManager withoutAds() {
        mWithoutAds = true;
        return this;
    }

    /**
     * Only used when inTestMode has also been called.
     */
    public AdManager withOverridingProviderString(String providerPriorities) {
        mTestAdProviderList = providerPriorities;
        return this;
    }

    public AdManager withRequestParameters(String parameters) {
        mAdditionalRequestParams = parameters;
        return this;
    }

    public AdManager withRequestParameters(HashMap<String, String> parameters) {
        mAdditionalReqParams = parameters;
        return this;
    }

    public AdManager withGetRequest() {
        mGetRequest = true;
        return this;
    }

    /**
     * Adds the trailing "/" that the request paths rely on. Must be set before the startup request
     * is sent, which happens after manage() on the ProviderLoader task.
     */
    public AdManager withBaseServerAddress(String baseAddress) {
        mBaseAddress = baseAddress;
        if (!mBaseAddress.endsWith("/")) {
            mBaseAddress += "/";
        }
        AdUtils.log("Setting base server address to: " + mBaseAddress);
        return this;
    }

    public AdManager withXAlignment(int alignment) {
        mXAlignment = alignment;
        return this;
    }

    public AdManager withYAlignment(int alignment) {
        mYAlignment = alignment;
        return this;
    }

    /**
     * Creates the conversion tracker once, passing the in-memory startup count, which
     * increaseStartupCounter only fills in during manage().
     */
    public AdManager withTuneTracking(String advertiserId, String conversionKey) {
        if (mTuneMobileAppTracker == null) {
            AdUtils.log("tune enabled");
            mTuneMobileAppTracker = new TuneMobileAppTracker(getActivity(), advertiserId, conversionKey,
                    getStartUpCount());
        }
        return this;
    }

    /**
     * No effect before initializeSdk has started the analytics session, or after onPause has
     * cleared mTracker.
     */
    public void setAnalyticsCategoryId(String id) {
        if (mTracker != null) {
            mTracker.setMainEventId(id);
        }
    }

    public AdManager withAnalyticsProvider(int provider, String id) {
        AdUtils.log("withAnalyticsProvider");
        return withAnalyticsProvider(provider, id, null);
    }

    /**
     * The session itself is started in initializeSdk, so this has to be called before manage() to
     * take effect.
     */
    public AdManager withAnalyticsProvider(int provider, String id, ITrackingStrategy strategy) {
        AdUtils.log("withAnalyticsProvider 2");
        mAnalyticsProvider = provider;
        mAnalyticsId = id;
        if (strategy == null) {
            mTrackingStrategy = new NativeTrackingStrategy();
        } else {
            mTrackingStrategy = strategy;
        }
        return this;
    }

    /**
     * Count before this run's increment: 0 on the very first launch.
     */
    public int getStartUpCount() {
        return mStartupCount;
    }

    /**
     * 0 on the first start after the version code changed, then 1, 2 and so on.
     */
    public int getStartCountWithVersion() {
        return mStartupCountWithCurrentVersion;
    }

    public String getAdditionalParameters() {
        return mAdditionalRequestParams;
    }

    public int getCurrentVersionCode() {
        return mCurrentVersionCode;
    }

    public AdManager reorderInterstitials(boolean byServer) {
        mReorderByServer = byServer;
        return this;
    }

    /**
     * Before the ad thread has created mHandler the request is only logged. SHOW_ADS and NO_ADS
     * load; the ad-free states need loadInterstitialEvenIfAdfree.
     */
    public void loadInterstitial() {
        if (mHandler == null) {
            AdUtils.log("loadInterstitial not done, mHandler null");
            return;
        }
        mHandler.sendEmptyMessage(MSG_TYPE_LOAD_INTERSTITIAL_AD);
    }

    /**
     * In SHOW_ADS the banner is paused and the state becomes SPECIAL_AD_RUNNING_WITH_ADS; in
     * NO_ADS it becomes SPECIAL_AD_RUNNING_NO_ADS. Either waits for message 17. Posts without a
     * null check, so mHandler must exist.
     */
    public void showInterstitial() {
        mHandler.sendEmptyMessage(MSG_TYPE_SHOW_INTERSTITIAL_AD);
    }

    public void loadInterstitialEvenIfAdfree() {
        if (mHandler == null) {
            AdUtils.log("loadInterstitialEvenIfAdfree not done, mHandler null");
            return;
        }
        mHandler.sendEmptyMessage(MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE);
    }

    /**
     * Like showInterstitial, but also honoured in both ad-free states, where the state stays
     * unchanged.
     */
    public void showInterstitialEvenIfAdfree() {
        mHandler.sendEmptyMessage(MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE);
    }

    /**
     * Runs once on the ad thread when MSG_TYPE_INITIALIZE_SDK arrives. It applies stored or
     * default priorities to all three ad types, starts analytics, launches ProviderLoader for the
     * server priorities and finally posts NETWORK_OFF if offline. The state is already NO_ADS
     * here, so banners wait for showAds.
     */
    private void initializeSdk() {
        AdUtils.log("Using Example SDK Version " + mSdkVersion);
        DeviceCapabilities.detectCapabilities(mActivity);

        // The static default is passed in and replaced, so reloadAdPriorities later starts from
        // this adjusted value rather than the literal in the field declaration.
        DEFAULT_BANNER_PRIORITY = MarketVariation.getDefaultAdPriority(DEFAULT_BANNER_PRIORITY, mLocale, mMarketVariation);

        AdUtils.log("Default ad priority: " + DEFAULT_BANNER_PRIORITY);

        if (DEFAULT_BANNER_PRIORITY.length() == 0) {
            DEFAULT_BANNER_PRIORITY = "in_mobi,millennial,admob";
            AdUtils.log("Default ad priority was empty, setting to: " + DEFAULT_BANNER_PRIORITY);
        }

        // A list saved by an earlier ProviderLoader run takes precedence over the default.
        String adProviderList = getPrefValueString(mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY);

        if (TEST_MODE && mTestAdProviderList.length() > 0) {
            adProviderList = mTestAdProviderList;
        }

        AdUtils.log("Interstitials enabled: " + ((mInterstitialManager.isEnabled()) == true ? "Yes" : "No"));
        // Stored interstitial priorities, or the default if none were saved, are applied now; a
        // later POST reply replaces them.
        if (mInterstitialManager.isEnabled()) {
            String loadedPriorities = loadInterstitialPriorities();
            if (loadedPriorities == null) {
                loadedPriorities = DEFAULT_INTERSTITIAL_PRIORITY;
            }
            mInterstitialManager.setPriorities(loadedPriorities);
            mInterstitialManager.reorderInterstitials(loadedPriorities);
            if (AdUtils.logEnabled) {
                StringBuilder sb = new StringBuilder();
                sb.append("Interstitial list: ");
                for (InterstitialProvider p : mInterstitialManager.getProviders()) {
                    sb.append(p.getName() + " ");
                }
                AdUtils.log(sb.toString());
            }
        }

        // Group 0 gets the general video list; per-group lists from the server go to groups 1 and
        // up later.
        if (mVideoAdManager != null && mVideoAdManager.isEnabled()) {
            String loadedPriorities = loadVideoPriorities();
            String videoPriorities = loadedPriorities == null ? DEFAULT_VIDEO_PRIORITY : loadedPriorities;
            mVideoAdManager.reorderProvidersByPriority(videoPriorities, 0);
        }
        AdUtils.log("AdStats: " + AdStatisticRecorder.instance().toString());
        AdStatisticRecorder.instance().clearCounters();

        startAnalyticsSession();
        AdUtils.log("Ads enabled: " + (hasAdProviders() == true ? "Yes" : "No"));
        if (!mWithoutAds) {
            AdUtils.log("Ads Enabled - loading....");
            // Sort and load run only when banners are enabled; ProviderLoader sorts again once its
            // result is in.
            mAdProviders = new AdProviderComparator(adProviderList)
                    .sort(mAdProviders);
            AdUtils.log("Calling mproviderloader");
            mProviderLoader.execute(this);
        } else {
            AdUtils.log("Ads disabled - continuing...");
        }

        mAppRatingDialog = new AppRatingDialog(this, mMarketVariation);

        trackPageView("appStartup/" + mAppVersionId);

        try {
            // Blocking lookup, allowed here because this runs on the ad thread, not the main
            // thread. Any listed failure leaves mAdInfo null and keeps the ID read by initialise.
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
            mAdvertisingId = mAdInfo.getId();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // Offline at start: NO_ADS becomes NETWORK_OFF_NO_ADS and the provider index is rewound.
        if (!checkNetworkConnection()) {
            mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
        }
    }


    /**
     * Entry point after configuration. Repeated calls run initialise again, counting another
     * startup, but reuse the existing ad thread.
     */
    public void manage() {
        mLocale = mActivity.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US);
        initialise(mActivity, mLinkListener);

        if (adProviderThread == null) {
            try {
                adProviderThread = new AdProviderThread(this);
                // Exceptions on the ad thread are only logged by this handler.
                adProviderThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                adProviderThread.start();
                AdUtils.log("AdProviderThread initialized");
            } catch (Exception e) {
                AdUtils.log(e.getMessage());
            }
        }
    }

    /**
     * True only in NO_ADS; the PAUSED, offline, special-ad and ad-free states all return false.
     */
    public boolean isPaused() {
        return mAdManagerState == AdManagerState.NO_ADS;
    }

    /**
     * When handled, ADFREE_MODE=1 is stored and later POST requests send it as segment "cu".
     * Ignored in NOT_INITIALIZED, both PAUSED states and both ad-free states.
     */
    public void enableAdFreeMode() {
        mHandler.sendEmptyMessage(MSG_TYPE_AD_FREE_MODE);
    }

    private boolean hasAdProviders() {
        return mAdProviders.size() > 0;
    }

    /**
     * Reports only that banner providers were registered, not whether the current state shows
     * them.
     */
    public boolean canShowAds() {
        return hasAdProviders();
    }

    /**
     * Skipped while the previous ProviderLoader is pending or running, so this method never starts
     * a second request alongside one.
     */
    private void reloadAdPriorities() {
        if (mProviderLoader.getStatus() == AsyncTask.Status.FINISHED) {

            DEFAULT_BANNER_PRIORITY = MarketVariation.getDefaultAdPriority(DEFAULT_BANNER_PRIORITY, mLocale, mMarketVariation);

            AdUtils.log("Default ad priority: " + DEFAULT_BANNER_PRIORITY);

            if (DEFAULT_BANNER_PRIORITY.length() == 0) {
                DEFAULT_BANNER_PRIORITY = "in_mobi,millennial,admob";
                AdUtils.log("Default ad priority was empty, setting to: " + DEFAULT_BANNER_PRIORITY);
            }
            String adProviderList = getPrefValueString(mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY);

            if (TEST_MODE && mTestAdProviderList.length() > 0) {
                adProviderList = mTestAdProviderList;
            }

            if (!mWithoutAds) {
                AdUtils.log("Ads Enabled - loading....");
                mAdProviders = new AdProviderComparator(adProviderList)
                        .sort(mAdProviders);
                AdUtils.log("Calling mproviderloader");
                mProviderLoader = new ProviderLoader();
                mProviderLoader.execute(this);
            } else {
                AdUtils.log("Ads disabled - continuing...");
            }
        }
    }

    /**
     * Any exception from the factory or startTracking leaves mTracker null, so analytics stays off
     * until the next start attempt.
     */
    private void startAnalyticsSession() {
        try {
            if (mTracker == null && mAnalyticsId.length() != 0) {
                mTracker = AnalyticsProviderFactory.create(mAnalyticsProvider, mActivity, mAnalyticsId, mTrackingStrategy);

                mTracker.startTracking();
            }
        } catch (Exception ex) {
            mTracker = null;
        }
    }

    public String getBaseAddress() {
        return mBaseAddress;
    }

    private void stopAnalyticsSession() {
        try {
            if (mTracker != null) {
                mTracker.stopTracking();
                mTracker = null;
            }
        } catch (Exception ex) {
            mTracker = null;
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Only sets the flag; nothing is posted, so banners still need showAds.
     */
    public void start() {
        if (mIsStarted == false) {
            mIsStarted = true;
        }
    }

    /**
     * Stopping means pausing, and only when banner providers exist; mIsStarted stays true
     * afterwards.
     */
    public void stop() {
        AdUtils.log("AdManager: stopAdView");
        if (!mIsStarted) {
            AdUtils.log("AdManager not started so can't stop");
            return;
        }

        if (hasAdProviders()) {
            onPause();
        }
    }

    /**
     * Video and interstitial managers pause directly on the calling thread, while banners pause
     * through MSG_TYPE_PAUSE: in SHOW_ADS that pauses the provider and records mAdHideTime, in
     * NO_ADS it only changes the state.
     */
    public void onPause() {
        if (!mIsStarted) {
            AdUtils.log("AdManager not started so can't pause");
            return;
        }

        if (mAdManagerState == AdManagerState.SHOW_ADS) {
            AdUtils.log("Should show ads onResume");
        }
        if (mVideoAdManager != null) {
            mVideoAdManager.pause();
        }
        if (mInterstitialManager != null) {
            mInterstitialManager.onPause();
        }
        AdUtils.log("AdManager: pause");
        stopAnalyticsSession();
        mPauseTime = System.currentTimeMillis();
        mHandler.sendEmptyMessage(MSG_TYPE_PAUSE);
    }

    /**
     * The new activity is stored first so cross-promotion, the managers and the checks below use
     * it, and MSG_TYPE_RESUME goes last after any provider reset. With banner providers, an
     * unstarted manager returns before counting a startup; without them the rest runs anyway.
     */
    public void onResume(Activity activity) {
        AdUtils.log("AdManager: resume");
        mActivity = activity;

        if (hasAdProviders()) {
            if (!mIsStarted) {
                AdUtils.log("AdManager not started so can't resume");
                return;
            }
            AdStatisticRecorder.instance().sendStatistics();
        }
        increaseStartupCounter();
        runCrossPromotion();

        if (mVideoAdManager != null) {
            mVideoAdManager.resume(activity);
        }
        if (mInterstitialManager != null) {
            mInterstitialManager.onResume(activity);
        }

        //check if 5 mins has been spent in the background and reset providers if so
        if (System.currentTimeMillis() - mPauseTime > AD_PROVIDER_RESET_TIME_MS) {
            // e.g. six minutes in the background: 360,000 > 300,000, so the banner index returns
            // to 0 and the video and interstitial rotations restart.
            resetProviders();
        }

        // After more than an hour, server priorities are fetched again. The timestamp is reset
        // even when reloadAdPriorities skipped the request because a loader was still running.
        if (System.currentTimeMillis() - mStartupTimestamp > AD_PRIORITY_RELOAD_TIME_MS) {
            reloadAdPriorities();
            mStartupTimestamp = System.currentTimeMillis();
        }

        if (mTuneMobileAppTracker != null) {
            Log.e("", "TRACKER ON RESUME");
            mTuneMobileAppTracker.onResume();
        }

        // In PAUSED_WITH_ADS this resumes the provider and shows the next ad at once; in
        // PAUSED_NO_ADS it returns to NO_ADS.
        mHandler.sendEmptyMessage(MSG_TYPE_RESUME);
    }


    /**
     * Only rewinds the banner index; the current provider stays, so the next switch in showNextAd
     * moves to index 1. Needs manage() to have created the thread.
     */
    private void resetProviders() {
        adProviderThread.mCurrentAdProviderIdx = 0;
        if (mVideoAdManager != null) {
            mVideoAdManager.restartProviders();
        }
        if (mInterstitialManager != null) {
            mInterstitialManager.restartProviders();
        }
    }

    /**
     * The name is sent instead of the object so providerFailed can tell a late report from an
     * older provider apart from one from the current provider.
     */
    public void onAdViewFailed(AdProvider adProvider) {
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_PROVIDER_FAILED;
        msg.obj = adProvider.getName();
        mHandler.sendMessage(msg);
    }

    /**
     * Leads to MSG_TYPE_NOADS: from SHOW_ADS the banner pauses and the state becomes NO_ADS; in
     * the paused, offline and special-ad states only the no-ads variant of the state is chosen.
     */
    public void hideAds() {
        AdUtils.log("AdManager: hideAds");
        if (adProviderThread != null) {
            adProviderThread.hideAdsInThread();
        } else {
            AdUtils.log("Adproviderthread is null, can't hideAds()");
        }
    }

    /**
     * A showAds request starts banners only from NO_ADS or SPECIAL_AD_RUNNING_WITH_ADS. In the
     * paused, offline and special-ad no-ads states it moves to the matching with-ads state so
     * banners start later, and in AD_FREE_NO_ADS it only re-allows promotions.
     */
    public void showAds() {
        AdUtils.log("AdManager: showAds");
        if (adProviderThread != null) {
            adProviderThread.showAdsInThread();
        } else {
            AdUtils.log("Adproviderthread is null, can't showAds()");
        }
    }

    public List<Reward> getPendingInstallRewards() {
        return Reward.getPendingInstallRewards(mActivity);
    }

    public void updateRewardsStatus(List<Reward> rewards) {
        Reward.updateRewardsStatus(rewards, mActivity);
    }

    public String getPackageName() {
        return mActivity.getPackageName();
    }

    /**
     * Runs on the ProviderLoader background thread. Returns the server's banner list,
     * DEFAULT_BANNER_PRIORITY when the request gave nothing, or null only if something here threw;
     * onPostExecute stores any non-null result as "providerpriority", so a failed request saves
     * the default list.
     */
    private String getAdProviderPriorities() {
        String result = null;
        try {
            // Sends the raw locale country, not the upper-cased mLocale.
            String country = mActivity.getResources().getConfiguration().locale.getCountry();
            String packageName = mActivity.getPackageName();

            if (mTestPackageName.length() > 0) {
                packageName = mTestPackageName;
            }

            String platformName = MarketVariation.derivePlatformName(mMarketVariation);
            AdUtils.log("Initial request...");

            if (mGetRequest) {

                result = getJsonFromServer(packageName, country, String.valueOf(mCurrentVersionCode), platformName);
            } else {
                result = getJsonFromServerPost(packageName, country, String.valueOf(mCurrentVersionCode), platformName, mNetworkMcc);
            }


            AdUtils.log("Priorities are " + (result == null ? "NULL" : result));
            if (result == null) {
                AdUtils.log("Priorities are null. Initialising...");
                result = DEFAULT_BANNER_PRIORITY;
            }

            // Cross-promotion starts after the request has finished, whatever its outcome.
            runCrossPromotion();

        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Does nothing when offline; otherwise rewards and promotion loading run on the main thread.
     */
    protected void runCrossPromotion() {
        if (checkNetworkConnection()) {
            getActivity().runOnUiThread(new Runnable() {
    @Override
    public void run()
    {
        // Pending rewards are updated before cross-promotion loading starts.
        manager.updatePendingRewards();
        manager.mCrossPromotionManager.loadCrossPromotion(manager.mLinkListener);
    }
    final AdManager manager = AdManager.this;
            });
        }
    }

    private void cancelCrossPromotion() {
        if (mAppReleaseCheck != null) {
            mAppReleaseCheck.dismissPromotion();
        }
    }

    /**
     * False before the first startup reply and on any exception from the container.
     */
    public boolean hasPromotions() {
        boolean hasPromotions = false;
        try {
            if (mContainer != null) {
                hasPromotions = mContainer.getPromotions().hasPromotions();
            }
        } catch (Exception ex) {
            hasPromotions = false;
        }
        return hasPromotions;
    }

    /**
     * Records a pending reward when "reward.install.on" is 1, a package is named, its amount is
     * above 0 and that package is not installed. e.g. package "x" with "reward.install.x.amount" =
     * 50 and x absent adds a pending reward of 50.
     */
    final void updatePendingRewards() {
        if (mActivity == null) {
            AdUtils.log("Could not update pending rewards, mActivity null");
        } else {
            Context context = mActivity.getApplicationContext();
            if (context == null) {
                AdUtils.log("Could not update pending rewards, context null");
            } else {

                int rewardInstallOn = ApplicationSettings.getValueInt(context, "reward.install.on", 0);
                String pendingPackageName = ApplicationSettings.getValueString(context, "reward.install.package", null);
                int rewardAmount = ApplicationSettings.getValueInt(context, "reward.install." + pendingPackageName + ".amount", 0);

                if (rewardInstallOn == 1 && pendingPackageName != null && !pendingPackageName.equals("") && rewardAmount > 0 && !isPackageInstalled(pendingPackageName)) {
                    Reward.addPendingReward(pendingPackageName, rewardAmount, mActivity);
                }

            }
        }
    }

    /**
     * Posts a JSON body {"data": {...}, "osversion": ...} and, on a 200 reply, parses the first
     * line. The parsed container then drives interstitial and video priorities, saved settings,
     * two analytics switches and the version listener. Any exception returns null, which the
     * caller replaces with the default list. The context parameter carries the locale country.
     */
    private String getJsonFromServerPost(String packageName, String context, String versionCode, String platform,
                                            String networkMcc) {
        String servName = mBaseAddress + "api/startup_request";

        AdUtils.log("Starting POST request");
        String bannerPriority = null;
        try
        {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(servName);
            httpost.addHeader("content-type", "application/json");

            AdUtils.log("POST: " + servName);
            JSONObject jsonRequest = new JSONObject();

            JSONObject data = new JSONObject();

            Map<String, String> capabilities = DeviceCapabilities.getDeviceCapabilitiesAsMap();

            Log.e("", "packageNAME " + packageName);
            // jsonver is 3 here and 1 in the promotion requests.
            data.put("jsonver", 3);
            data.put("package_name", packageName);
            data.put("locale", context);
            data.put("mcc", networkMcc);
            data.put("version", versionCode);
            data.put("platform", platform);
            data.put("startCount", mStartupCount);
            data.put("currentversionstartcount", mStartupCountWithCurrentVersion);
            JSONObject segments = new JSONObject();

            // Segment "cu" is 1 when ad-free mode was stored or the current state is either
            // ad-free state; "co" and "um" are always sent as 0.
            int iAdFreeMode = getPrefValueInt(mActivity, "ADFREE_MODE", 0);
            if (AdManager.getAdManagerState() == AdManagerState.AD_FREE_CAN_SHOW_PROMOTION
                    || AdManager.getAdManagerState() == AdManagerState.AD_FREE_NO_ADS) {
                iAdFreeMode = 1;
            }
            segments.put("cu", iAdFreeMode);
            segments.put("co", 0);
            segments.put("um", 0);
            data.put("segments", segments);
            // Extra map entries are put in before device capabilities, so a capability with the
            // same key overwrites the app's value; both can overwrite the fixed keys set above.
            if (mAdditionalReqParams != null) {
                Iterator it = mAdditionalReqParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                    data.put(pairs.getKey(), pairs.getValue());
                }
            }
            if (capabilities != null) {
                Iterator it = capabilities.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                    data.put(pairs.getKey(), pairs.getValue());
                }
            }
            jsonRequest.put("data", data);
            // osversion sits beside "data", not inside it.
            jsonRequest.put("osversion", String.valueOf(Build.VERSION.SDK_INT));
            httpost.setEntity(new StringEntity(jsonRequest.toJSONString()));
            AdUtils.log("POST: " + jsonRequest.toJSONString());
            HttpResponse response = httpclient.execute(httpost);

            AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
            // A non-200 reply replaces any earlier container with an empty one and returns null.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                bannerPriority = null;
                mContainer = new EmptyJsonResultContainer();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                String line;
                try {
                    // Only the first line of the body is parsed.
                    line = reader.readLine();
                } finally {
                    reader.close();
                    // Runs whether or not reading succeeded, after the line has been taken.
                    httpclient.getConnectionManager().shutdown();
                }
                JsonResponseHandler handler = new JsonResponseHandler(line);
                mContainer = handler.getResultContainer();
                bannerPriority = mContainer.getApplicationInfo().getBannerPriorityList();
                // The server interstitial order is applied now and saved, so the next
                // initializeSdk starts from it.
                if (mInterstitialManager != null) {
                    mInterstitialManager.setPriorities(mContainer.getApplicationInfo().getInterstitialPriorityList());
                    mInterstitialManager.reorderInterstitials(mContainer.getApplicationInfo().getInterstitialPriorityList());
                    saveInterstitialPriorities(mContainer.getApplicationInfo().getInterstitialPriorityList());
                }
                if (mVideoAdManager != null) {
                    mVideoAdManager.reorderProvidersByPriority(mContainer.getApplicationInfo().getVideoPriorityList(), 0);
                    saveVideoPriorities(mContainer.getApplicationInfo().getVideoPriorityList());

                    // Group lists are numbered from 1: three lists fill groups 1, 2 and 3, while
                    // group 0 keeps the general list applied above.
                    if (mContainer.getApplicationInfo().getVideoGroupPriorities() != null) {
                        List<String> prios = mContainer.getApplicationInfo().getVideoGroupPriorities();
                        int groupId = 1;
                        while (groupId - 1 < prios.size()) {
                            mVideoAdManager.reorderProvidersByPriority(prios.get(groupId - 1), groupId);
                            groupId++;
                        }
                    }
                }

                // Runs before the lookups below, which read values just written from this reply.
                saveSettingsFromContainer();

                // A stored 0 switches the component off; a missing setting (default 1) leaves it
                // on.
                if (ApplicationSettings.getValueInt(mActivity, "omniata_enabled", 1) == 0) {
                    AnalyticsManager.setDisabled();
                }

                if (ApplicationSettings.getValueInt(mActivity, "appsflyer_enabled", 1) == 0) {
                    Appsflyer.setDisabled();
                }

                // Defaults of 0 mean no version callback when the server sends no version
                // settings. e.g. current 12, minimum 14 and latest 15 fire both
                // onVersionExpired(12, 14) and onNewVersionAvailable(12, 15).
                int minimumVersion = ApplicationSettings.getValueInt(mActivity, "minimum_required_version", 0);
                int latestVersion = ApplicationSettings.getValueInt(mActivity, "latest_version", 0);
                int currentVersion = 0;
                // If versionCode does not parse, currentVersion stays 0 and any positive minimum
                // fires onVersionExpired.
                try {
                    currentVersion = Integer.parseInt(versionCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                AdUtils.log("Minimum required version " + minimumVersion);
                AdUtils.log("Latest Version " + latestVersion);
                AdUtils.log("Current Version " + currentVersion);

                if (currentVersion < minimumVersion) {
                    if (mVersionListener != null) {
                        mVersionListener.onVersionExpired(currentVersion, minimumVersion);
                    }
                }
                if (currentVersion < latestVersion) {
                    if (mVersionListener != null) {
                        mVersionListener.onNewVersionAvailable(currentVersion, latestVersion);
                    }
                }

                // Fires only after a 200 reply, on the background thread that sent the request.
                if (mSettingsListnener != null) {
                    mSettingsListnener.onSettingsRefreshed();
                }
            }
        } catch (Exception e) {
            AdUtils.log("error: " + e.getMessage());
            bannerPriority = null;
        }
        return bannerPriority;
    }

    /**
     * GET variant: every field goes into the URL built by ApiHelper, including
     * mAdditionalRequestParams with the MCC pairs. It reads only the banner list and settings;
     * interstitial, video and version handling happen only on the POST path.
     */
    private String getJsonFromServer(String packageName, String context, String versionCode, String platform) {
        String servName = null;

        String result = null;
        try {
            servName = ApiHelper
                    .getStartUpRequestUrl(mBaseAddress, packageName, context, versionCode, platform, mStartupCount, mStartupCountWithCurrentVersion, mAdditionalRequestParams);

            URI uri = new URI(servName);
            DefaultHttpClient httpclient = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(uri);

            HttpResponse response = httpclient.execute(httpget);
            AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                result = null;
                mContainer = new EmptyJsonResultContainer();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                String line;
                try {
                    line = reader.readLine();
                } finally {
                    reader.close();
                }

                JsonResponseHandler handler = new JsonResponseHandler(line);
                mContainer = handler.getResultContainer();
                result = mContainer.getApplicationInfo().getBannerPriorityList();

                saveSettingsFromContainer();
            }
        } catch (Exception e) {
            AdUtils.log("error: " + e.getMessage());
            result = null;
        }

        return result;
    }


    /**
     * Returns at once; the request runs on a new thread and failures are only printed, so the
     * caller never learns the outcome.
     */
    public void recordCrosspromotionImpression(final String promotionId) {
        Thread thread = new Thread() {
    @Override
    public void run()
    {
        AdUtils.log("Starting POST request");
        try{
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	// The same base address is used for the request and the log line; it is expected to
        	// end with a slash.
        	HttpPost post = new HttpPost(manager.mBaseAddress + "api/incr_promo_impressions");
        	post.addHeader("content-type", "application/json");
        	AdUtils.log("POST: " + manager.mBaseAddress + "api/startup_request");
        	JSONObject root_json = new JSONObject();
        	JSONObject data_json = new JSONObject();
        	Log.e("", "package_name "+manager.getPackageName() );
        	data_json.put("jsonver", 1);
        	data_json.put("package_name", manager.getPackageName());
        	data_json.put("platform", manager.getPlatformName());
        	// Sends only the country part of the default locale, not the language.
        	data_json.put("locale", Locale.getDefault().getCountry());
        	data_json.put("mcc", manager.getNetworkMcc());
        	data_json.put("version", manager.getCurrentVersionCode());
        	data_json.put("guid", guid);
        	data_json.put("aid", "");
        	// The request body nests every field under a "data" key.
        	root_json.put("data", data_json);
        	post.setEntity(new StringEntity(root_json.toJSONString()));
        	AdUtils.log("POST: " + root_json.toJSONString());
        	// This blocks this thread until the server answers or the client gives up.
        	HttpResponse response =httpClient.execute(post);
        	StatusLine status = response.getStatusLine();
        	  
            if (status != null) {
            	status.getStatusCode();
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    final AdManager manager = AdManager.this;
    final String guid = promotionId;
        };
        thread.start();
    }

    /**
     * Sends on the calling thread and returns true only for a 200 reply; exceptions, including the
     * one Android throws for network access on the main thread, give false.
     */
    public boolean recordCrosspromotionClick(String promotionId) {
        AdUtils.log("Starting POST request");
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(mBaseAddress + "api/incr_promo_clicks");
            httpost.addHeader("content-type", "application/json");

            AdUtils.log("POST: " + mBaseAddress + "api/startup_request");
            JSONObject jsonRequest = new JSONObject();

            JSONObject data = new JSONObject();

            Log.e("", "package_name " + getPackageName());
            data.put("jsonver", 1);
            data.put("package_name", getPackageName());
            data.put("platform", getPlatformName());
            data.put("locale", Locale.getDefault().getCountry());
            data.put("mcc", getNetworkMcc());
            data.put("guid", promotionId);
            data.put("aid", "");

            jsonRequest.put("data", data);
            httpost.setEntity(new StringEntity(jsonRequest.toJSONString()));
            AdUtils.log("POST: " + jsonRequest.toJSONString());
            HttpResponse response = httpclient.execute(httpost);

            StatusLine statusLine = response.getStatusLine();

            if (statusLine != null) {
                int resultCode = statusLine.getStatusCode();
                return resultCode == HttpStatus.SC_OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An empty settings list leaves stored settings untouched; a non-empty one clears all
     * ApplicationSettings first, so a key missing from the new reply disappears. Errors are only
     * logged.
     */
    private void saveSettingsFromContainer() {
        try {
            if (mContainer != null) {
                List<SettingCollection.Setting> list = mContainer.getSettings().getSettings();
                if (list.size() > 0) {
                    AdUtils.log("Clearing settings");
                    ApplicationSettings.clearSettings(mActivity.getApplicationContext());

                    for (SettingCollection.Setting s : list) {
                        ApplicationSettings.setValue(mActivity.getApplicationContext(), s.getName(), s.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            AdUtils.log("Could not save settings: " + ex.getMessage());
        }


    }

    public IResultContainer getContainer() {
        return mContainer;
    }


    /**
     * Any exception, such as a null context, returns the default value.
     */
    public static int getPrefValueInt(Context context, String key, int defaultValue) {
        int result = defaultValue;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            result = settings.getInt(key, defaultValue);
        } catch (Exception e) {
        }
        return result;
    }

    public static void setPrefValueInt(Context context, String key, int value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public static String getPrefValueString(Context context, String key, String defaultValue) {
        String result = defaultValue;
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            result = settings.getString(key, defaultValue);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the application context, unlike setPrefValueInt; both resolve the same named file.
     * commit writes synchronously and failures are ignored.
     */
    public static void setPrefValueString(Context context, String key, String value) {
        try {

            SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * No effect without an analytics session; tracker exceptions are swallowed.
     */
    public void trackPageView(String uri) {
        try {
            if (mTracker != null) {
                mTracker.trackPageView(uri);
            }
        } catch (Exception ex) {

        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Afterwards methods that use mActivity, such as getPackageName, fail; checkNetworkConnection
     * keeps working through its cached ConnectivityManager, or reports true if none was fetched.
     */
    public void onDestroy() {
        stopAnalyticsSession();
        stop();
        mActivity = null;
    }

    /**
     * Same message pattern as onAdViewFailed; providerSuccess shows the provider only if it is
     * still the current one.
     */
    public void onAdViewSuccess(AdProvider adProvider) {
        Message msg = Message.obtain();
        msg.what = MSG_TYPE_PROVIDER_SUCCESS;
        msg.obj = adProvider.getName();
        mHandler.sendMessage(msg);
        AdUtils.log("onAdViewSuccess " + adProvider.getName());
    }

    /**
     * e.g. stored counter 4 and an unchanged version with version counter 2: mStartupCount becomes
     * 4 and 5 is stored, mStartupCountWithCurrentVersion becomes 2 and 3 is stored. After a
     * version change the version counter is stored as 1 and held as 0.
     */
    private void increaseStartupCounter() {
        AdUtils.log("Incrementing startup counter");
        mStartupCount = getPrefValueInt(mActivity, "startup_counter", 0);
        setPrefValueInt(mActivity, "startup_counter", mStartupCount + 1);
        if (getPrefValueInt(mActivity, "last_versioncode", -1) != mCurrentVersionCode) {
            setPrefValueInt(mActivity, "last_versioncode", mCurrentVersionCode);
            setPrefValueInt(mActivity, "startup_counter_currentversion", 1);
            mStartupCountWithCurrentVersion = 0;
            AdUtils.log("startupcounter is 0 versioncode " + mCurrentVersionCode);
        } else {
            mStartupCountWithCurrentVersion = getPrefValueInt(mActivity, "startup_counter_currentversion", 0);
            setPrefValueInt(mActivity, "startup_counter_currentversion", mStartupCountWithCurrentVersion + 1);
            AdUtils.log("current version startup is " + (mStartupCountWithCurrentVersion + 1));
        }
    }

    /**
     * One-shot task: doInBackground fetches the banner priorities and onPostExecute stores them
     * and re-sorts mAdProviders.
     */
    private class ProviderLoader extends AsyncTask<AdManager, Void, Void> {
        AdManager mAdManager = null;
        String mProviderPriorities = DEFAULT_BANNER_PRIORITY;

        @Override
        protected Void doInBackground(AdManager... params) {
            try {
                mAdManager = params[0];
                mProviderPriorities = getAdProviderPriorities();
            } catch (Exception ex) {
                AdUtils.log("Exception in background: " + ex.getMessage());
                mProviderPriorities = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Null here means getAdProviderPriorities threw: the stored list is used and a
            // "didnt_receive" page view is tracked. Otherwise the result is saved for the next
            // start.
            if (mProviderPriorities == null) {
                mProviderPriorities = getPrefValueString(mActivity, "providerpriority", DEFAULT_BANNER_PRIORITY);
                trackPageView("providerpriority/didnt_receive");
            } else {
                setPrefValueString(mActivity, "providerpriority", mProviderPriorities);
            }
            // Sorting builds a new list; the rotation index is left as it is, so it now points
            // into the new order.
            AdProviderComparator comparator = new AdProviderComparator(mProviderPriorities);
            mAdProviders = comparator.sort(mAdProviders);
            mReceivedPriorities = true;
        }

    }

    /**
     * Looper thread that owns mHandler and the banner rotation state; most of its methods are
     * called by IncomingHandler on this thread.
     */
    @SuppressLint("NewApi")
    public class AdProviderThread extends Thread {

        /**
         * Index into mAdProviders of the provider being shown; reset to 0 whenever it reaches the
         * list size.
         */
        int mCurrentAdProviderIdx = 0;
        AdProvider mCurrentProvider = null;
        AdManager mAdManager = null;
        /**
         * Names of providers that failed since the last success; providerFailed compares its size
         * with the provider count to detect a full round of failures.
         */
        List<String> mFailedProviders = null;
        /**
         * Time of the previous showNextAd, used only for the interval log.
         */
        private long mPreviousAdShowTime = 0;

        public AdProviderThread(AdManager adManager) {
            mAdManager = adManager;
            mFailedProviders = new ArrayList<String>();
            if (!mAdManager.hasAdProviders()) {
                AdUtils.log("No ad providers so can't show ads");
            }
        }

        @Override
        public void run() {
            // Looper.prepare must come before the handler is created so the handler binds to this
            // thread; Looper.loop then blocks for the life of the thread.
            Looper.prepare();
            mHandler = new IncomingHandler(this);
            mIsReady = true;
            // Posted before loop() starts, so it is queued and becomes the first message handled.
            mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
            Looper.loop();
        }

        protected void initializeSdk() {
            mAdManager.initializeSdk();
        }

        public AdProvider getCurrentProvider() {
            return mCurrentProvider;
        }

        protected void networkOffShowAds() {
            if(AdManager.this.adProviderThread.mAdManager.checkNetworkConnection()) {
                AdUtils.log("NetworkOffShowAds");
                AdManager.this.adProviderThread.mFailedProviders.clear();
                mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
            }

        }

        /**
         * Pauses the current provider, if one exists, without closing it.
         */
        protected void networkOffNoAds() {
            AdUtils.log("NetworkOffNoAds");
            if (AdManager.this.adProviderThread.mCurrentProvider != null) {
                AdManager.this.adProviderThread.mCurrentProvider.pause();
            }
        }

        /**
         * Removes every pending rotation message before pausing, so no SHOW_NEXT_AD fires while
         * banners are hidden; mAdHideTime later feeds the refresh arithmetic in showAds.
         */
        protected void noAds() {
            AdUtils.log("SHOW_ADS - MSG_TYPE_NOADS");
            AdManager.this.adProviderThread.clearPendingMessages();

            if (AdManager.this.adProviderThread.mCurrentProvider != null) {
                AdUtils.log("Provider should pause");
                AdManager.this.adProviderThread.mCurrentProvider.pause();
            }
            AdManager.this.adProviderThread.mAdManager.mAdHideTime = System.currentTimeMillis();
        }

        /**
         * Closes and drops the provider and rewinds to index 0, so the next showAds creates the
         * first provider again.
         */
        protected void networkOff() {
            // Network got turned off.
            AdUtils.log("MSG_TYPE_NETWORK_OFF");
            if (mCurrentProvider != null) {
                mCurrentProvider.close();
                mCurrentProvider = null;
            }
            mCurrentAdProviderIdx = 0;
        }

        /**
         * Only a success from the current provider counts: it is shown, the failed list is cleared
         * and the next rotation is set for one minute. A success from an older provider closes
         * every provider with that name.
         */
        protected void providerSuccess(String providerName) {
            if (mCurrentProvider != null &&
                    mCurrentProvider.getName().equals(providerName)) {
                if (!AdManager.this.mFirstBannerShown) {
                    AdManager.this.mFirstBannerShown = true;
                    // e.g. locale "DE", provider "x" after 1500 ms and failures "a" and "b" gives
                    // "DE/x/1500/2/a,b"; with no failures the end is "/0/none".
                    long timeFromRequest = System.currentTimeMillis() - AdManager.this.mFirstBannerRequestTimestamp;
                    String msgString = AdManager.this.mLocale + "/" + providerName + "/" + timeFromRequest + "/" +
                            mFailedProviderCountBeforeFirstSucceeded
                            + (AdManager.this.mFailedProviderCountBeforeFirstSucceeded > 0 ?
                            "/" + AdManager.this.mFailedProvidersBeforeFirstSucceeded : "/none");
                    AdManager.this.trackPageView("firstbanner/" + msgString);
                    AdUtils.log("first banner firstbanner/" + msgString);
                }

                AdUtils.log("Ad show success. Clearing failed list");
                mCurrentProvider.show();
                mFailedProviders.clear();
                mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, AD_REFRESH_TIME_MS);
            } else {
                AdUtils.log("Old adprovider success call detected, closing: "
                                + providerName);
                for (AdProvider provider : AdManager.this.mAdProviders) {
                    if (provider.getName().equals(providerName)) {
                        provider.close();
                    }
                }
            }
        }

        /**
         * Called when banners become visible. With no provider yet it creates the one at the
         * current index and schedules a refresh in a minute; with a paused provider it resumes it
         * and schedules the refresh for what is left of the minute.
         */
        protected void showAds() {
            AdUtils.log("NO_ADS - MSG_TYPE_SHOWADS");
            mAdManager.mAdShowTime = System.currentTimeMillis();

            AdUtils.log("Show ads in thread");
            if (AdManager.this.mAdProviders == null || mAdManager.mAdProviders.isEmpty()) {
                AdUtils.log("Can't show ads since mAdProviders is empty");
                return;
            }

            if (mCurrentAdProviderIdx >= AdManager.this.mAdProviders.size()) {
                AdUtils.log("Resetting ad provider list to 0, was "
                        + mCurrentAdProviderIdx + " size " + mAdProviders.size());
                mCurrentAdProviderIdx = 0;
            }

            if (mCurrentProvider == null) {
                AdUtils.log("Current provider is null, requesting next provider");
                createProvider();
                clearPendingMessages();

                mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, AD_REFRESH_TIME_MS);

            } else {
                // continue the refresh timer from where it was left when the ad was hidden
                long timeShown = mAdManager.mAdShowTime - mAdManager.mAdHideTime;
                AdUtils.log("Time shown " + timeShown);
                mAdManager.mTimeCurrentAdShown = timeShown + mAdManager.mTimeCurrentAdShown;
                AdUtils.log("timeCurrentAdShown shown " + mAdManager.mTimeCurrentAdShown);
                // e.g. a difference of 20,000 plus 15,000 already counted gives 35,000, so the
                // refresh comes 25,000 ms later; totals past a minute clamp to 0 and refresh at
                // once.
                long timeToNextRefresh = AD_REFRESH_TIME_MS - mAdManager.mTimeCurrentAdShown;
                if (timeToNextRefresh < 0) {
                    timeToNextRefresh = 0;
                }
                AdUtils.log("Time to next refresh: " + timeToNextRefresh);
                mCurrentProvider.resume();
                clearPendingMessages();
                mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, timeToNextRefresh);
            }
        }

        /**
         * Pending timers are cleared first, so only one rotation chain exists at a time.
         */
        protected void showNextAd() {
            AdUtils.log("SHOW_ADS - MSG_TYPE_SHOW_NEXT_AD");
            if (mPreviousAdShowTime > 0) {
                AdUtils.log("LAST SHOW " + (System.currentTimeMillis() - mPreviousAdShowTime));
            }
            mPreviousAdShowTime = System.currentTimeMillis();

            clearPendingMessages();
            mAdManager.mTimeCurrentAdShown = 0;

            // Refresh the current provider if it can, otherwise switch to the next one.
            if (mCurrentProvider != null
                    && mCurrentProvider.canRefresh()
                    && !mFailedProviders.contains(mCurrentProvider
                    .getName())) {
                // Offline: posts NETWORK_OFF instead of refreshing, which closes the provider when
                // handled in SHOW_ADS.
                if (!AdManager.this.checkNetworkConnection()) {
                    AdManager.mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
                } else {
                    AdUtils.log("Refreshing current provider " + mCurrentProvider.getName());
                    mCurrentProvider.incrementTimesShown();
                    mCurrentProvider.refresh();

                    // Refreshing schedules the next step itself; the switch branch below schedules
                    // nothing and relies on the new provider's success or failure message.
                    AdManager.mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, AD_REFRESH_TIME_MS);
                    AdUtils.log("Refreshing " + mCurrentProvider.getName());
                }
            } else {

                if (mCurrentProvider != null) {
                    mCurrentProvider.close();
                    AdUtils.log("Closing current provider " + mCurrentProvider.getName());
                }

                AdUtils.log("Switching to next provider");
                // e.g. three providers at index 2: the index becomes 3, wraps to 0 and the first
                // provider is created.
                mCurrentAdProviderIdx++;
                if (mCurrentAdProviderIdx >= mAdProviders.size()) {
                    AdUtils.log("Resetting ad provider list to 0, was "
                            + mCurrentAdProviderIdx + " size " + mAdProviders.size());
                    mCurrentAdProviderIdx = 0;
                }
                createProvider();
            }
        }

        /**
         * Late reports from non-current providers only close those providers. A failure of the
         * current one records its name, hides and closes it and asks for the next ad at once.
         */
        protected void providerFailed(String providerName) {
            if (!AdManager.this.mFirstBannerShown) {
                AdManager.this.mFailedProviderCountBeforeFirstSucceeded++;
                // Caps the collected names: failures after the eleventh are counted but not
                // listed.
                if (AdManager.this.mFailedProviderCountBeforeFirstSucceeded < 12) {
                    if (AdManager.this.mFailedProvidersBeforeFirstSucceeded.length() > 0) {
                        AdManager.this.mFailedProvidersBeforeFirstSucceeded = AdManager.this.mFailedProvidersBeforeFirstSucceeded + "," + providerName;
                    } else  {
                        AdManager.this.mFailedProvidersBeforeFirstSucceeded = mFailedProvidersBeforeFirstSucceeded + providerName;
                    }
                }
            }
            AdUtils.log("MSG_TYPE_PROVIDER_FAILED " + providerName + " - SHOW_ADS");
            // Removes the pending refresh, so the only follow-up is the SHOW_NEXT_AD posted below
            // or the cooldown.
            clearPendingMessages();
            if (mCurrentProvider != null &&
                    mCurrentProvider.getName().equals(providerName)) {

                if (mCurrentProvider != null) {
                    if (!mFailedProviders.contains(mCurrentProvider.getName())) {
                        mFailedProviders.add(mCurrentProvider.getName());
                        AdUtils.log("Added failed provider " + mCurrentProvider.getName());
                    }
                    AdUtils.log("Closing failed provider " + mCurrentProvider.getName());
                    mCurrentProvider.hide(); // should fix transparent prov problem
                    mCurrentProvider.close();
                    mCurrentProvider = null;
                }
                AdManager.mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
                AdUtils.log("SHould show next ad");
            } else {
                for (AdProvider provider : AdManager.this.mAdProviders) {
                    if (provider.getName().equals(providerName)) {
                        AdUtils.log("Old provider failed, closing it " + providerName);
                        provider.close();
                    }
                }
            }
            AdUtils.log("Failed providers " + mFailedProviders.size() + " / " + mAdProviders.size());

            // Network loss is checked before the cooldown. Otherwise, e.g. 3 failed names with 3
            // providers clears the list and removes the immediate SHOW_NEXT_AD, which is still
            // queued, replacing it with one 15 minutes away.
            if (!AdManager.this.checkNetworkConnection()) {
                AdUtils.log("Lost network");
                AdManager.mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
            } else if (mFailedProviders.size() >= AdManager.this.mAdProviders.size()) {
                AdUtils.log("All providers failed, 15min cooldown");
                mFailedProviders.clear();
                clearPendingMessages();

                AdManager.mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD,
                        ALL_PROVIDERS_FAILED_WAIT_TIME_MS);

            }
        }


        /**
         * Called from other threads; the state change happens later on the ad thread.
         */
        protected void hideAdsInThread() {
            if (AdManager.mHandler == null) {
                AdUtils.log("hideAdsInThread in thread not done, mHandler null");
            } else {
                AdManager.mHandler.sendEmptyMessage(MSG_TYPE_NOADS);
            }

        }

        protected void showAdsInThread() {
            if (AdManager.mHandler == null) {
                AdUtils.log("showAdsInThread in thread not done, mHandler null");
            } else {
                AdManager.mHandler.sendEmptyMessage(MSG_TYPE_SHOWADS);
            }

        }

        /**
         * Removes pending rotation messages and pauses the provider without closing it; callers
         * have already set the ad-free state.
         */
        @SuppressLint("NewApi")
        private void adFreeMode() {
            AdUtils.log("-- ADFREE MODE --");
            AdManager.this.adProviderThread.clearPendingMessages();
            if (AdManager.this.adProviderThread.mCurrentProvider != null) {
                AdUtils.log("Provider should pause");
                AdManager.this.adProviderThread.mCurrentProvider.pause();
            }
        }

        /**
         * Interstitial work is moved to the main thread because the handler runs on the ad thread.
         */
        private void loadInterstitialAd() {
            AdManager.this.getActivity().runOnUiThread(new Runnable() {

    @Override
    public void run()
    {
        // The interstitial manager may not exist yet; the load is skipped without notice.
        if(mAdManager.mInterstitialManager != null)
            mAdManager.mInterstitialManager.loadInterstitial();
    }
            });

        }

        private void showInterstitialAd() {
            AdManager.this.getActivity().runOnUiThread(new Runnable() {

    @Override
    public void run()
    {
        // With no interstitial manager, the show request is dropped.
        if(mAdManager.mInterstitialManager != null)
            mAdManager.mInterstitialManager.showInterstitial();
    }
            });

        }

        /**
         * Offline, failure goes through mVideoAdListener: its message 17 is queued behind the
         * current one, so it is handled after the caller has set a SPECIAL_AD_RUNNING state and
         * returns it at once.
         */
        private void showVideoAd(int groupID) {
            if (mAdManager.checkNetworkConnection()) {
                mVideoAdManager.showVideoAd(groupID);
            } else {
                mVideoAdListener.onAdFailed();
            }

        }


        /**
         * False in NO_ADS, AD_FREE_NO_ADS and NETWORK_OFF_NO_ADS; true in every other state,
         * including PAUSED_NO_ADS.
         */
        final boolean canShowEula() {

            return !(getAdManagerState() == AdManagerState.NO_ADS ||
                    getAdManagerState() == AdManagerState.AD_FREE_NO_ADS ||
                    getAdManagerState() == AdManagerState.NETWORK_OFF_NO_ADS);
        }

        /**
         * Without a container or settings the window is offered at once. Otherwise "eula_enabled"
         * must be 1 and, when "eula_showafter" is non-zero, mStartupCount must not exceed it.
         */
        private void showEulaWindow(final EULAListener listener) {
            AdUtils.log("At show eula");

            boolean show = false;
            if (mContainer != null && mContainer.getSettings() != null) {
                int aNumber = 0;
                List<SettingCollection.Setting> settings = mContainer.getSettings().getSettings();

                AdUtils.log("eula Settings size " + settings.size());
                for (SettingCollection.Setting m : settings) {
                    AdUtils.log("eula settings: " + m.getName());
                    if (m.getName().equalsIgnoreCase("eula_showafter")) {
                        // A non-numeric value throws here; handleMessage's catch logs it and the
                        // listener is never called.
                        aNumber = Integer.parseInt(m.getValue());
                        AdUtils.log("eula show after found " + aNumber);
                        break;
                    }
                }

                for (SettingCollection.Setting m : settings) {
                    if (m.getName().equalsIgnoreCase("eula_enabled")) {
                        AdUtils.log("eula enabled received " + m.getValue());
                        if (Integer.parseInt(m.getValue()) == 1) {
                            show = true;
                            break;
                        }
                    }
                }

                // e.g. eula_showafter 3: shown while mStartupCount is 0 to 3, skipped from 4 on; 0
                // means no limit.
                if ((aNumber != 0 && aNumber < mStartupCount) || show == false) {
                    return;
                }
                AdUtils.log("Showing eula");
                mActivity.runOnUiThread(new Runnable() {

    @Override
    public void run()
    {
        // Eligibility is checked when this runs, not when it was posted. If it fails, the listener
        // is never called.
        if(canShowEula())
        {
            (new EulaWindow(mActivity, listener)).show();
            return;
        } else
        {
            AdUtils.log("Canceling eula");
            return;
        }
    }
                });
            } else {
                AdUtils.log("Startup not received, show eula");
                mActivity.runOnUiThread(new Runnable() {

    @Override
    public void run()
    {
        // Eligibility is checked when this runs, not when it was posted. If it fails, the listener
        // is never called.
        if(canShowEula())
        {
            (new EulaWindow(mActivity, listener)).show();
            return;
        } else
        {
            AdUtils.log("Canceling eula");
            return;
        }
    }
                });
            }
        }

        /**
         * Also removes queued user requests with codes 0 to 20, such as a showInterstitial not yet
         * handled.
         */
        private void clearPendingMessages() {
            for (int i = 0; i < NUMBER_OF_MESSAGES; i++) {
                mHandler.removeMessages(i);
            }
        }

        /**
         * Wraps the index first, so an index left past the end by removals or
         * _debugChangeNextProvider still selects a provider; with an empty list get throws and
         * handleMessage logs it.
         */
        private void createProvider() {
            if (mCurrentAdProviderIdx >= mAdProviders.size()) {
                AdUtils.log("Resetting ad provider list to 0");
                mCurrentAdProviderIdx = 0;
            }
            mCurrentProvider = mAdProviders
                    .get(mCurrentAdProviderIdx);
            mCurrentProvider.create(TEST_MODE);
            mCurrentAdProviderName = mCurrentProvider.getName();
            AdUtils.log("AdManager provider thread initialized");
        }


    }


    /**
     * State machine for the ad thread: the outer switch picks the current state and the inner
     * switch the message. A static class, it reads the static state and reaches the manager
     * through the thread's mAdManager.
     */
    @SuppressLint("NewApi")
    static class IncomingHandler extends Handler {

        private final AdProviderThread mAdProviderThread;

        IncomingHandler(AdProviderThread adProviderThread) {
            mAdProviderThread = adProviderThread;
        }

        @Override
        public void handleMessage(Message msg) {
            // Exceptions, including bad msg.obj casts and provider errors, are logged and
            // swallowed so the looper keeps running.
            try {
                AdUtils.log("Received " + msg.what + " CurrentState: " + String.valueOf(mAdManagerState));
                switch (mAdManagerState) {
                    case NOT_INITIALIZED:
                        switch (msg.what) {
                            // The state is set to NO_ADS before initializeSdk runs, so messages it
                            // posts, such as NETWORK_OFF, are handled as from NO_ADS.
                            case MSG_TYPE_INITIALIZE_SDK:
                                AdUtils.log("Initializing sdk");
                                mAdManagerState = AdManagerState.NO_ADS;
                                mAdProviderThread.initializeSdk();
                                if (mAdProviderThread.mAdManager.mSdkInitializedListener != null) {
                                    mAdProviderThread.mAdManager.mSdkInitializedListener.onFSAdSdkInitialized();
                                }
                                break;
                        }
                        return;
                    case SHOW_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_LOAD_INTERSTITIAL_AD:
                                mAdProviderThread.loadInterstitialAd();
                                break;
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD:
                                // Banners are paused and promotion cancelled first so the
                                // full-screen ad runs alone; the state then waits for message 17.
                                mAdProviderThread.noAds();
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                mAdProviderThread.showInterstitialAd();
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;
                                break;
                            case MSG_TYPE_PROVIDER_FAILED:
                                mAdProviderThread.providerFailed((String) msg.obj);
                                break;
                            case MSG_TYPE_PROVIDER_SUCCESS:
                                mAdProviderThread.providerSuccess((String) msg.obj);
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
                                // Persisted so later startup requests report ad-free mode.
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                            case MSG_TYPE_PAUSE:
                                // Unlike NO_ADS, pausing here also pauses the provider and records
                                // mAdHideTime.
                                mAdManagerState = AdManagerState.PAUSED_WITH_ADS;
                                mAdProviderThread.clearPendingMessages();
                                if (mAdProviderThread.mCurrentProvider != null) {
                                    AdUtils.log("Provider should pause");
                                    mAdProviderThread.mCurrentProvider.pause();
                                }
                                mAdProviderThread.mAdManager.mAdHideTime = System.currentTimeMillis();
                                break;
                            case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_SHOW_VIDEO_AD:
                                // msg.obj must be the boxed group ID posted by showVideoAd or the
                                // debug request.
                                int adGroupID = (Integer) msg.obj;
                                mAdProviderThread.noAds();
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                mAdProviderThread.showVideoAd(adGroupID);
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;
                                break;
                            case MSG_TYPE_NOADS:
                                mAdManagerState = AdManagerState.NO_ADS;
                                mAdProviderThread.noAds();
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                break;
                            case MSG_TYPE_SHOW_NEXT_AD:
                                mAdProviderThread.showNextAd();
                                break;
                            case MSG_TYPE_NETWORK_OFF:
                                mAdManagerState = AdManagerState.NETWORK_OFF_WITH_ADS;
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.networkOff();
                                break;
                            // Without a break control falls into default, which only breaks.
                            case MSG_TYPE_SHOW_EULA_WINDOW:
                                EULAListener listener = (EULAListener) msg.obj;
                                mAdProviderThread.showEulaWindow(listener);
                            default:
                                break;
                        }
                        return;
                    // Idle state after initialisation and hideAds: full-screen ads move to
                    // SPECIAL_AD_RUNNING_NO_ADS and return here when message 17 arrives.
                    case NO_ADS:
                        switch (msg.what) {

                            case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_LOAD_INTERSTITIAL_AD:
                                mAdProviderThread.loadInterstitialAd();
                                break;
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD:
                                mAdProviderThread.showInterstitialAd();
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                            case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE:
                            case MSG_TYPE_SHOW_VIDEO_AD:
                                int adGroupID = (Integer) msg.obj;
                                mAdProviderThread.showVideoAd(adGroupID);
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;
                                break;
                            case MSG_TYPE_NETWORK_OFF:
                                mAdManagerState = AdManagerState.NETWORK_OFF_NO_ADS;
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.networkOff();
                                break;
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                // Starts the first-banner timer before showAds creates a provider;
                                // it keeps restarting only until the first success.
                                mAdProviderThread.mAdManager.updateFirstBannerShownTimeStamp();
                                mAdProviderThread.showAds();
                                break;
                            case MSG_TYPE_PAUSE:
                                // Nothing to pause; the state only records that banners were off
                                // when the app paused.
                                mAdManagerState = AdManagerState.PAUSED_NO_ADS;
                                break;
                        }
                        return;
                    // Resume returns to NO_ADS; showAds while paused moves to PAUSED_WITH_ADS so
                    // banners start on the next resume.
                    case PAUSED_NO_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_RESUME:
                                mAdManagerState = AdManagerState.NO_ADS;
                                break;
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.PAUSED_WITH_ADS;
                                break;
                            case MSG_TYPE_SHOW_NEXT_AD:
                                mAdManagerState = AdManagerState.NO_ADS;
                                break;
                        }
                        return;
                    case PAUSED_WITH_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_RESUME:
                                // Resumes the existing provider, then posts SHOW_NEXT_AD at once,
                                // so the banner refreshes or rotates immediately instead of
                                // finishing its interval.
                                if (mAdProviderThread.mCurrentProvider != null) {
                                    mAdProviderThread.mCurrentProvider.resume();
                                }
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                mAdProviderThread.clearPendingMessages();
                                mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
                                break;
                            case MSG_TYPE_NOADS:
                                mAdManagerState = AdManagerState.PAUSED_NO_ADS;
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                break;
                        }
                        return;
                    // Offline with banners off; NETWORK_ON returns to NO_ADS and banners stay off
                    // until showAds.
                    case NETWORK_OFF_NO_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.NETWORK_OFF_WITH_ADS;
                                break;
                            case MSG_TYPE_NOADS:
                                mAdProviderThread.networkOffNoAds();
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                break;
                            case MSG_TYPE_NETWORK_ON:
                                mAdManagerState = AdManagerState.NO_ADS;
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                        }
                        return;
                    case NETWORK_OFF_WITH_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_NOADS:
                                mAdManagerState = AdManagerState.NETWORK_OFF_NO_ADS;
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                break;
                            // Back online with banners wanted: networkOff dropped the provider, so
                            // showAds creates the one at index 0.
                            case MSG_TYPE_NETWORK_ON:
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                mAdProviderThread.showAds();
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                            case MSG_TYPE_SHOW_EULA_WINDOW:
                                EULAListener listener = (EULAListener) msg.obj;
                                mAdProviderThread.showEulaWindow(listener);
                                break;
                        }
                        return;
                    // A full-screen ad runs while banners are off; dismissal or timeout returns to
                    // NO_ADS, and showAds meanwhile is remembered as SPECIAL_AD_RUNNING_WITH_ADS.
                    case SPECIAL_AD_RUNNING_NO_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS;
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                            case MSG_TYPE_SPECIAL_AD_TIMEOUT:
                                mAdManagerState = AdManagerState.NO_ADS;
                                break;
                            case MSG_TYPE_SPECIAL_AD_DISMISSED:
                                mAdProviderThread.clearPendingMessages();
                                mAdManagerState = AdManagerState.NO_ADS;
                                break;
                        }
                        return;
                    // A full-screen ad runs while banners are wanted; dismissal resumes the paused
                    // banner and posts SHOW_NEXT_AD at once.
                    case SPECIAL_AD_RUNNING_WITH_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_NOADS:
                                mAdManagerState = AdManagerState.SPECIAL_AD_RUNNING_NO_ADS;
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                break;
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                mAdProviderThread.showAds();
                                break;
                            case MSG_TYPE_AD_FREE_MODE:
                                mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
                                setPrefValueInt(mAdProviderThread.mAdManager.getActivity(), "ADFREE_MODE", 1);
                                mAdProviderThread.clearPendingMessages();
                                mAdProviderThread.adFreeMode();
                                break;
                            case MSG_TYPE_SPECIAL_AD_DISMISSED:
                                if (mAdProviderThread.mCurrentProvider != null) {
                                    mAdProviderThread.mCurrentProvider.resume();
                                }
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                mAdProviderThread.clearPendingMessages();
                                mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
                                break;
                            // Unlike dismissal, the timeout neither resumes the provider nor
                            // clears pending messages.
                            case MSG_TYPE_SPECIAL_AD_TIMEOUT:
                                mAdManagerState = AdManagerState.SHOW_ADS;
                                mHandler.sendEmptyMessage(MSG_TYPE_SHOW_NEXT_AD);
                                break;
                        }
                        return;

                    // Ad-free with promotions allowed: banners stay off, only the EvenIfAdFree
                    // requests and the EULA are served, and the only transition is to
                    // AD_FREE_NO_ADS.
                    case AD_FREE_CAN_SHOW_PROMOTION:
                        switch (msg.what) {
                            case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                                mAdProviderThread.loadInterstitialAd();
                                break;
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                                mAdProviderThread.showInterstitialAd();
                                break;
                            case MSG_TYPE_NOADS:
                                mAdProviderThread.mAdManager.cancelCrossPromotion();
                                mAdManagerState = AdManagerState.AD_FREE_NO_ADS;
                                break;
                            case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE:
                                int adGroupID = (Integer) msg.obj;
                                mAdProviderThread.showVideoAd(adGroupID);
                                break;
                            case MSG_TYPE_SHOW_EULA_WINDOW:
                                EULAListener listener = (EULAListener) msg.obj;
                                mAdProviderThread.showEulaWindow(listener);
                        }
                        break;
                    // Ad-free without promotions; showAds only re-allows promotions. Full-screen
                    // ads here leave the state as it is, so their message 17 is ignored.
                    case AD_FREE_NO_ADS:
                        switch (msg.what) {
                            case MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                                mAdProviderThread.showInterstitialAd();
                                break;
                            case MSG_TYPE_LOAD_INTERSTITIAL_AD_EVEN_IF_AD_FREE:
                                mAdProviderThread.loadInterstitialAd();
                                break;
                            case MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE:
                                int adGroupID = (Integer) msg.obj;
                                mAdProviderThread.showVideoAd(adGroupID);
                                break;
                            case MSG_TYPE_SHOWADS:
                                mAdManagerState = AdManagerState.AD_FREE_CAN_SHOW_PROMOTION;
                                break;
                        }
                        return;
                }
                AdUtils.log("UNKNOWN STATE!");

            } catch (Exception ex) {
                AdUtils.log(ex.getMessage());
            }

        }


    }

    /**
     * Each with-ads and no-ads pair records whether banners are wanted, so leaving a pause, an
     * offline spell or a full-screen ad restores the right mode.
     */
    public enum AdManagerState {
        NOT_INITIALIZED,
        SHOW_ADS,
        NO_ADS,
        NETWORK_OFF_NO_ADS,
        NETWORK_OFF_WITH_ADS,
        SPECIAL_AD_RUNNING_NO_ADS,
        SPECIAL_AD_RUNNING_WITH_ADS,
        AD_FREE_NO_ADS,
        AD_FREE_CAN_SHOW_PROMOTION,
        PAUSED_NO_ADS,
        PAUSED_WITH_ADS
    }

    /**
     * A stored "LimitedTracking" value wins: 1 means limited, any other stored value means not.
     * Without one, the device setting from mAdInfo is used, or false if it was never read.
     */
    public boolean isLimitAdTrackingEnabled() {
        if (mLimitAdTrackingEnabled > Integer.MIN_VALUE) {
            // Overridden via settings
            return mLimitAdTrackingEnabled == 1;
        } else {
            if (mAdInfo != null) {
                return mAdInfo.isLimitAdTrackingEnabled();
            } else {
                return false;
            }
        }
    }

    /**
     * Operator codes begin with the three-digit MCC, so the first three characters are kept, e.g.
     * "12345" gives "123". The network code is skipped on CDMA phones, and codes shorter than
     * three characters are ignored.
     */
    private void getCountryCodes() {
        try {
            TelephonyManager tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = TelephonyManager.PHONE_TYPE_NONE;

            if (tel != null) {
                phoneType = tel.getPhoneType();
            }

            if (tel != null && phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                String net = tel.getNetworkOperator();

                if (net != null && net.length() >= 3) {
                    mNetworkMcc = net.substring(0, 3);
                    AdUtils.log("Network MCC determined to be: " + mNetworkMcc);
                    mAdditionalRequestParams = mAdditionalRequestParams + "&networkMcc=" + mNetworkMcc;
                }
            }

            if (tel != null) {
                String sim = tel.getSimOperator();

                if (sim != null && sim.length() >= 3) {
                    mSimMcc = sim.substring(0, 3);
                    AdUtils.log("SIM MCC determined to be: " + mSimMcc);
                    mAdditionalRequestParams = mAdditionalRequestParams + "&simMcc=" + mSimMcc;
                }
            }
        } catch (Exception ex) {
            AdUtils.log("Could not determine country network codes: " + ex.getMessage());
        }
    }

    public String getNetworkMcc() {
        return mNetworkMcc;
    }

    public String getSimMcc() {
        return mSimMcc;
    }


    public String Locale() {
        return mLocale;
    }

    public int getXAlignment() {
        return mXAlignment;
    }

    public int getYAlignment() {
        return mYAlignment;
    }

    public int getProviderShowLimit() {
        return mProviderShowLimit;
    }

    /**
     * With no activity and no cached ConnectivityManager it reports connected; otherwise it
     * refreshes mHasNetworkConnection from the active network, counting a connecting network as
     * connected.
     */
    public boolean checkNetworkConnection() {
        if (mConnectivityManager == null) {
            if (mActivity == null) {
                return true;
            }
            mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (mConnectivityManager != null) {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            mHasNetworkConnection = info != null && info.isConnectedOrConnecting();
            AdUtils.log("Connected = " + mHasNetworkConnection);
        }
        return mHasNetworkConnection;
    }

    /**
     * Called by NetworkMonitor. mHandler must already exist; the app's listener is told after the
     * message is queued and before the ad thread handles it.
     */
    @Override
    public void onConnectivityChanged(boolean up) {
        if (!up) {
            AdUtils.log("Network turned off");
            mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_OFF);
        } else {
            AdUtils.log("Network turned on");
            mHandler.sendEmptyMessage(MSG_TYPE_NETWORK_ON);
        }

        if (mNetworkListener != null) {
            mNetworkListener.onConnectivityChanged(up);
        }

    }

    /**
     * Needs a live network and a state that allows promotions; paused, special-ad and no-ads
     * states return false.
     */
    public boolean canShowPromotion() {
        return checkNetworkConnection() && (mAdManagerState == AdManagerState.SHOW_ADS
                || mAdManagerState == AdManagerState.AD_FREE_CAN_SHOW_PROMOTION);
    }



    /**
     * 100 selects banners and 101 interstitials, as in the _debug methods; e.g. the third of five
     * banners reads "name 3 / 5". Any other code returns "No providers".
     */
    public String getCurrentAdProviderName(int adType) {
        switch (adType) {
            case 100:
                return mCurrentAdProviderName + " " + (adProviderThread.mCurrentAdProviderIdx + 1) +
                        " / " + mAdProviders.size();
            case 101:
                if (mInterstitialManager == null || mInterstitialManager.getCurrentProvider() == null) {
                    return "No providers";
                } else {
                    return mInterstitialManager.getCurrentProvider().getName() + " " + (mInterstitialManager.getCurrentInterstitialIndex() + 1) +
                            " / " + mInterstitialManager.getInterstitialProviderCount();
                }
        }
        return "No providers";
    }

    /**
     * Counts providers with the given ID; withAdProvider calls it before adding, so the first
     * provider with an ID gets 0.
     */
    int getProviderCountByID(int id) {
        int counter = 0;
        if (mAdProviders != null) {
            for (AdProvider p : mAdProviders) {
                if (p.getProviderID() == id) {
                    counter++;
                }
            }
        }
        return counter;
    }


    private void saveInterstitialPriorities(String priorities) {
        AdManager.setPrefValueString(mActivity, "interstitialproviderpriority", priorities);
    }

    /**
     * Stored priorities outlive the process; the default comes back when nothing has been saved.
     */
    private String loadInterstitialPriorities() {
        return AdManager.getPrefValueString(mActivity, "interstitialproviderpriority", DEFAULT_INTERSTITIAL_PRIORITY);
    }

    private void saveVideoPriorities(String videoPriorities) {
        AdManager.setPrefValueString(mActivity, "videoproviderpriority", videoPriorities);
    }

    private String loadVideoPriorities() {
        return AdManager.getPrefValueString(mActivity, "videoproviderpriority", DEFAULT_VIDEO_PRIORITY);

    }


    /**
     * Counts every call in RATE_COUNTER and shows the dialog on every eighth call (8, 16, ...)
     * while APP_RATED is 0; skipped entirely for market variation 8. Needs initializeSdk to have
     * created mAppRatingDialog.
     */
    public void askRating() {
        if (mMarketVariation != 8) {
            int showCounter = getPrefValueInt(mActivity.getApplicationContext(), "RATE_COUNTER", 0);
            showCounter++;
            setPrefValueInt(mActivity.getApplicationContext(), "RATE_COUNTER", showCounter);

            int rated = getPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 0);

            if (showCounter % 8 == 0 && rated == 0) {
                mAppRatingDialog.showDialog();
            }
        }
    }

    /**
     * Set in the constructor and attached to the ad thread by manage(); an uncaught exception
     * there is logged and that thread ends.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * In test mode every package counts as not installed; otherwise a NameNotFoundException is the
     * only "not installed" signal.
     */
    public boolean isPackageInstalled(String packageName) {
        if (!TEST_MODE) {
            PackageManager mPackageManager = mActivity.getPackageManager();
            try {
                mPackageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public void disablePopupDialogs() {
        try {
            if (!mAppReleaseTimeoutDisabled && mAppReleaseCheck != null) {
                mAppReleaseTimeoutDisabled = true;
            }
        } catch (Exception ex) {

        }
    }

    public String getPlatformName() {
        return MarketVariation.derivePlatformName(mMarketVariation);
    }

    /**
     * Prefers the stored or fetched ID string, then the info object, and falls back to an empty
     * string.
     */
    public String getAdvertisingId() {
        if (mAdvertisingId != null) {
            return mAdvertisingId;
        } else if (mAdInfo != null) {
            return mAdInfo.getId();
        } else {
            return "";
        }
    }

    public void onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent event) {
        if (mCrossPromotionManager != null) {
            mCrossPromotionManager.onEvent(event);
        }
    }

    /**
     * Already accepted: the listener is called at once on the caller's thread. Otherwise the
     * request goes to the ad thread, which acts on it only in SHOW_ADS, NETWORK_OFF_WITH_ADS and
     * AD_FREE_CAN_SHOW_PROMOTION; in other states the listener never hears back.
     */
    public void showEulaWindow(EULAListener listener) {
        AdUtils.log("show eula window called");

        if (EulaWindow.isEulaAcceptedAlready(mActivity)) {
            AdUtils.log("eula already accepted");
            listener.onEULAAccepted();
        } else {
            AdUtils.log("sending msg show eula");
            Message msg = new Message();
            msg.what = MSG_TYPE_SHOW_EULA_WINDOW;
            msg.obj = listener;
            mHandler.sendMessage(msg);
        }
    }


    public AdManager withVersionListener(VersionListener versionListener) {
        mVersionListener = versionListener;
        return this;
    }

    public AdManager withNetworkListener(NetworkListener networkListener) {
        mNetworkListener = networkListener;
        return this;
    }

    public boolean hasNetworkConnection() {
        return checkNetworkConnection();
    }


    public boolean hasActivePromotion() {
        if(mCrossPromotionManager != null) {
            return mCrossPromotionManager.hasActivePromotion();
        } else {
            return false;
        }
    }

    public boolean hasPromotionBeenShown() {
        if(mCrossPromotionManager != null) {
            return mCrossPromotionManager.hasPromotionBeenShown();
        } else {
            return false;
        }
    }

    /**
     * Restarts the first-banner timer on each switch to banners until one succeeds, so the
     * reported time covers only the latest attempt.
     */
    public void updateFirstBannerShownTimeStamp() {
        if(!mFirstBannerShown) {
            mFirstBannerRequestTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Set and cleared by the two methods below on the main thread.
     */
    DebugWindow mDebugWindow;

    /**
     * Builds the window once on the main thread, passing the manager and the ad-thread handler.
     */
    public void showDebugWindow(final View relative) {
        Log.e("", "creating debug window");
        AdUtils.log("checking debug window " + mDebugWindow);
        if (mDebugWindow == null) {
            AdUtils.log("creating debug window");
            mActivity.runOnUiThread(new Runnable() {
    @Override
    public void run()
    {
        // The window is built on whatever thread runs this runnable.
        manager.mDebugWindow = new DebugWindow(parentView, adManager,AdManager. mHandler);
    }
    final AdManager manager = AdManager.this;
    final View parentView = relative;
    final AdManager adManager = AdManager.this;
            });
        }
    }

    public void hideDebugWindow() {
        if (mDebugWindow != null) {
            mActivity.runOnUiThread(new Runnable() {
    @Override
    public void run()
    {
        // mDebugWindow must be non-null here; it is cleared so a later show creates a new window.
        manager.mDebugWindow.dismiss();
        manager.mDebugWindow = null;
    }
    final AdManager manager = AdManager.this;
            });
        }
    }

    /**
     * Code 100 closes the current banner, advances the index and creates the next provider from
     * the caller's thread, then restarts the one-minute timer; createProvider wraps an index past
     * the end. 101 does nothing, 102 forwards to the video manager.
     */
    public void _debugChangeNextProvider(int providerToChange) {
        switch (providerToChange) {
            case 100:
                if (adProviderThread.mCurrentProvider != null) {
                    adProviderThread.mCurrentProvider.close();
                }
                adProviderThread.mCurrentAdProviderIdx++;
                adProviderThread.createProvider();
                adProviderThread.clearPendingMessages();
                mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD,AD_REFRESH_TIME_MS);
                break;
            case 101:
                if (mInterstitialManager != null) {
                }
                break;
            case 102:
                if (mVideoAdManager != null) {
                    mVideoAdManager._debugForceNextProvider();
                }
        }
    }

    /**
     * Code 100 calls into the current banner provider, so one must exist.
     */
    public void _debugForceAdProvider(int providerToChange, boolean state) {
        switch (providerToChange) {
            case 100:
                adProviderThread.getCurrentProvider()._debugForceStayOnCurrentProvider(state);
                break;
            case 101:
                if (mInterstitialManager != null) {
                }
                break;
            case 102:
                if (mVideoAdManager != null) {
                    mVideoAdManager._debugForceStayOnCurrentProvider(state);
                }
        }
    }

    /**
     * Pending ad-thread messages are cleared before posting, so a running rotation timer is
     * replaced. 101 and 102 post the EvenIfAdFree variants, the video request for group 1.
     */
    public void _debugRequestNextAd(int nextAdType) {
        switch (nextAdType) {
            case 100:
                adProviderThread.clearPendingMessages();
                mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_NEXT_AD, 0);
                break;
            case 101:
                if (mInterstitialManager != null) {
                    adProviderThread.clearPendingMessages();
                    mHandler.sendEmptyMessageDelayed(MSG_TYPE_SHOW_INTERSTITIAL_AD_EVEN_IF_AD_FREE, 0);
                }
                break;
            case 102:
                if (mVideoAdManager != null) {
                    adProviderThread.clearPendingMessages();
                    Message msg = new Message();
                    msg.what = MSG_TYPE_SHOW_VIDEO_AD_EVEN_IF_AD_FREE;
                    msg.obj = new Integer(1);
                    mHandler.sendMessage(msg);
                }
        }
    }



}
