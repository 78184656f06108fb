/*
 * Collects game analytics events from any thread and forwards each one to Facebook app events and
 * to an Appsflyer wrapper, all on one dedicated looper thread. Each public send method packs its
 * arguments into an android.os.Message tagged with an MSG_TYPE code and posts it to mHandler.
 * EventHandler.handleMessage then casts msg.obj back to the type that sender used and calls
 * whichever of the two trackers is set. Trackers are set through withFacebook and withAppsflyer,
 * and a tracker still null when a message is handled is skipped for that message. The handler
 * ignores everything until the init message has moved the state to INITIALIZED.
 */
package com.talrira.fssdk.BIAnalysis;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.talrira.fsadsdk.statistics.Appsflyer;
import com.talrira.fssdk.account.IAPValidationListener;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Owns one event thread per instance and two optional tracker references that the event thread
 * reads; the builder-style with methods return this so they can be chained after the constructor.
 */
public class BIAnalysisManager {


    /**
     * Gate for EventHandler: only the init message is acted on in NOT_INITIALIZED, and every event
     * case lives under INITIALIZED.
     */
    public enum BIAnalysisManagerState {
        NOT_INITIALIZED,
        INITIALIZED,
    }

    /**
     * Kept for the tracker setup in withFacebook and withAppsflyer, which need an Activity or its
     * application context.
     */
    private Activity mActivity;
    /**
     * Read and written only inside handleMessage, so only the event thread touches it and no
     * locking is needed.
     */
    private BIAnalysisManagerState mBiAnalysisManagerState = BIAnalysisManagerState.NOT_INITIALIZED;

    private EventHandlerThread mEventHandlerThread;
    /**
     * Volatile because the event thread assigns it while callers on other threads read it in every
     * send method; while it is still null, each send method posts nothing and the event is lost.
     */
    private volatile EventHandler mHandler;
    /**
     * Opened once by the event thread after the handler exists and the init message is queued; the
     * constructor blocks on it.
     */
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);

    /**
     * Both trackers are optional; each case in handleMessage null-checks them separately, so
     * either one, both or neither may be set.
     */
    private Appsflyer mAppsFlyer;
    private AppEventsLogger mFacebookLogger;

    /**
     * These values become Message.what and select a branch in handleMessage, so each must stay
     * distinct; a send method and its handler case must use the same constant.
     */
    private final static int MSG_TYPE_INITIALIZE_SDK = 1;
    private final static int MSG_TYPE_IAP_EVENT = 2;
    private final static int MSG_TYPE_TUTORIAL_COMPLETED = 3;
    private final static int MSG_TYPE_BANNER_SHOWN_EVENT = 4;
    private final static int MSG_TYPE_INTERSTITIAL_SHOWN_EVENT = 5;
    private final static int MSG_TYPE_VIDEO_SHOWN_EVENT = 6;
    private final static int MSG_TYPE_GEMS_TO_COINS_EVENT = 7;
    private final static int MSG_TYPE_GEMS_USED_EVENT = 8;
    private final static int MSG_TYPE_COINS_USED_EVENT = 9;
    private final static int MSG_TYPE_PROGRESS_CHANGED_EVENT = 10;
    private final static int MSG_TYPE_VEHICLE_UNLOCKED_EVENT = 11;
    private final static int MSG_TYPE_VEHICLE_UPGRADED_EVENT = 12;
    private final static int MSG_TYPE_LEVEL_UNLOCKED_EVENT = 13;
    private final static int MSG_TYPE_RANK_CHANGED_EVENT = 14;
    private final static int MSG_TYPE_SOCIAL_SHARE_EVENT = 15;
    private final static int MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT = 16;
    private final static int MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT = 17;
    private final static int MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT = 18;
    private final static int MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE = 19;
    private final static int MSG_TYPE_SET_PLAYER_ID = 20;

    /**
     * The same string serves as the event name for Facebook and for Appsflyer in each custom
     * event, so renaming one changes the name both services record.
     */
    private final static String CUSTOM_EVENT_STRING_BANNER_SHOWN = "EVENT_NAME_BANNER_SHOWN";
    private final static String CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN = "EVENT_NAME_INTERSTITIAL_SHOWN";
    private final static String CUSTOM_EVENT_STRING_VIDEO_SHOWN = "EVENT_NAME_VIDEO_SHOWN";
    private final static String CUSTOM_EVENT_STRING_GEMS_TO_COINS = "EVENT_NAME_GEMS_TO_COINS";
    private final static String CUSTOM_EVENT_STRING_GEMS_USED = "EVENT_NAME_GEMS_USED";
    private final static String CUSTOM_EVENT_STRING_COINS_USED = "EVENT_NAME_COINS_USED";
    private final static String CUSTOM_EVENT_STRING_PROGRESS_CHANGED = "EVENT_NAME_PROGRESS_CHANGED";
    private final static String CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED = "EVENT_NAME_VEHICLE_UNLOCKED";
    private final static String CUSTOM_EVENT_STRING_VEHICLE_UPGRADE = "EVENT_NAME_VEHICLE_UPGRADE";
    private final static String CUSTOM_EVENT_STRING_LEVEL_UNLOCKED = "EVENT_NAME_LEVEL_UNLOCKED";
    private final static String CUSTOM_EVENT_STRING_RANK_CHANGED = "EVENT_NAME_RANK_CHANGED";
    private final static String CUSTOM_EVENT_STRING_SOCIAL_SHARE = "EVENT_NAME_SOCIAL_SHARE";
    private final static String CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED = "EVENT_NAME_SOCIAL_SHARE_RECEIVED";
    private final static String CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START = "EVENT_NAME_SOCIAL_SHARE_AT_FIRST_START";
    private final static String CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED = "EVENT_NAME_NUM_OF_FRIENDS_CHANGED";

    /**
     * The event thread starts here, and the constructor waits until its handler exists and the
     * init message is queued, so events sent after construction are kept.
     */
    public BIAnalysisManager (Activity activity ) {
        mActivity = activity;
        // The thread is created but not started until the uncaught-exception handler below is
        // attached, so that handler covers the thread's whole run.
        mEventHandlerThread = new EventHandlerThread();
        // Errors on the event thread are swallowed so analytics never crash the app
        mEventHandlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread t, Throwable e) {

            }
        });

        mEventHandlerThread.start();

        try {
            // Blocks the calling thread, usually the UI thread, until EventHandlerThread.run
            // reaches countDown; that is short, since run only prepares the looper, builds the
            // handler and queues one message first.
            mHandlerReady.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the flag is restored and the constructor returns,
            // possibly before mHandler is set; sends made in that window find it null and post
            // nothing.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Value object for a purchase amount and currency; its constructor never leaves either field
     * null, so the getters can be called without checks.
     */
    class IAPEvent {
        private BigDecimal mAmount;
        private Currency mCurrency;

        public IAPEvent(float amount, String currencyCode) {
            try {
                // The float is widened to double before the conversion, so the BigDecimal holds
                // the float's binary value rather than the decimal text the caller wrote. NaN or
                // an infinite amount makes valueOf throw, which jumps to the catch block before
                // the currency is read.
                mAmount = BigDecimal.valueOf(amount);
                mCurrency = Currency.getInstance(currencyCode);
            }
            catch (Exception e ) {
                // Reached for a null or unknown currency code, or when the amount conversion
                // failed first. For example, amount 2.5 with code "XYZ" keeps the amount 2.5 and
                // falls back to EUR, while a NaN amount with code "USD" ends up as 0.0 EUR,
                // because the currency line never ran.
                if (mCurrency == null) {
                    mCurrency = Currency.getInstance("EUR");
                }

                // Still null only when BigDecimal.valueOf itself threw; then the amount becomes
                // zero.
                if (mAmount == null) {
                    mAmount = BigDecimal.valueOf(0.00f);
                }

            }

        }

        public BigDecimal getAmount () {
            return mAmount;
        }

        public Currency getCurrency() {
            return mCurrency;
        }

        /**
         * Appsflyer's trackRevenue takes a float and a currency code string, while Facebook's
         * logPurchase takes the BigDecimal and Currency getters above.
         */
        public float getFloatAmount () {
            return mAmount.floatValue();
        }

        public String getCurrencyCode() {
            return mCurrency.getCurrencyCode();
        }
    }

    /**
     * Carries two values in one object because a Message has a single obj slot for this payload.
     */
    class VehicleUpgrade {
        public String mVehicle;
        public int mUpgrade;

    }

    /**
     * Bundles every argument of sendTrackAndValidateIapPurchase into a single obj so it can cross
     * to the event thread in one message.
     */
    class  ValidateIapPurchase {
        String mPublicKey;
        String mSignature;
        String mPurchaseData;
        String mPrice;
        String mCurrency;
        /**
         * Holds the caller's map by reference, so changes the caller makes before the event thread
         * handles the message are what Appsflyer receives.
         */
        HashMap<String, String> mAdditionalParameters;
        IAPValidationListener mListener;
    }

    /**
     * Creates the Appsflyer wrapper on the calling thread; events already queued but not yet
     * handled will use it, and events handled before this runs skip Appsflyer.
     */
    public BIAnalysisManager withAppsflyer(String Appsflyer_Key, AppsFlyerConversionListener Appsflyer_listener) {
        mAppsFlyer = new Appsflyer(mActivity, Appsflyer_Key, Appsflyer_listener);
        return this;
    }

    public BIAnalysisManager withFacebook() {


        // The isInitialized check avoids a second sdkInitialize call when the host app has already
        // set up the Facebook SDK.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        }

        // Called before the logger is created, so the logger exists only once the activation call
        // has returned without an exception.
        AppEventsLogger.activateApp (mActivity);
        mFacebookLogger = AppEventsLogger.newLogger(mActivity);


        return this;
    }

    /**
     * The amount and currency are validated now, on the caller's thread, by the IAPEvent
     * constructor, so a bad currency code is already replaced with EUR before the message is
     * queued.
     */
    public void sendIAPEvent (float amount, String currency) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_IAP_EVENT;
            msg.obj = new IAPEvent(amount, currency);

            mHandler.sendMessage(msg);
        }

    }

    /**
     * The provider string goes to Facebook under the key provider and to Appsflyer as PARAM_1; a
     * null provider is passed on as is.
     */
    public void sendBannerShownEvent (String provider) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_BANNER_SHOWN_EVENT;
            msg.obj = provider;

            mHandler.sendMessage(msg);
        }
    }

    public void sendInterstitialShownEvent (String provider) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_INTERSTITIAL_SHOWN_EVENT;
            msg.obj = provider;

            mHandler.sendMessage(msg);
        }
    }

    public void sendVideoShownEvent (String provider) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_VIDEO_SHOWN_EVENT;
            msg.obj = provider;

            mHandler.sendMessage(msg);
        }
    }


    /**
     * The count is boxed as an Integer; the handler casts it back to Integer, so any other object
     * type in obj would fail that cast.
     */
    public void sendGemsToCoinsEvent (int gemsUsed) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_GEMS_TO_COINS_EVENT;
            msg.obj = new Integer(gemsUsed);

            mHandler.sendMessage(msg);
        }
    }

    public void sendGemsUsedEvent (int gemsUsed) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_GEMS_USED_EVENT;
            msg.obj = new Integer(gemsUsed);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * The gemsUsed parameter here carries the coin count that the handler reports under the
     * coins-used event.
     */
    public void sendCoinsUsedEvent (int gemsUsed) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_COINS_USED_EVENT;
            msg.obj = new Integer(gemsUsed);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * The handler reads this payload with an (int) cast, which unboxes the Integer placed here.
     */
    public void sendProgressChangedEvent (int progress) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_PROGRESS_CHANGED_EVENT;
            msg.obj = new Integer(progress);

            mHandler.sendMessage(msg);
        }
    }

    public void sendVehicleUnlockedEvent (String vehicle) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_VEHICLE_UNLOCKED_EVENT;
            msg.obj = vehicle;

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Vehicle name and upgrade points travel together in a VehicleUpgrade so they arrive as one
     * event.
     */
    public void sendVehicleUpgradedEvent(String vehicle, int pts) {
        if (mHandler != null) {
            VehicleUpgrade vu = new VehicleUpgrade();
            vu.mVehicle = vehicle;
            vu.mUpgrade = pts;
            Message msg = new Message();

            msg.what = MSG_TYPE_VEHICLE_UPGRADED_EVENT;
            msg.obj = vu;

            mHandler.sendMessage(msg);
        }
    }

    public void sendLevelUnlockedEvent (int level) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_LEVEL_UNLOCKED_EVENT;
            msg.obj = new Integer(level);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * This event and the three social-share events carry no payload, so an empty message with only
     * the what code is enough.
     */
    public void sendTutorialCompletedEvent() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_TUTORIAL_COMPLETED);
        }
    }

    public void sendRankChangedEvent (int rank) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_RANK_CHANGED_EVENT;
            msg.obj = new Integer(rank);

            mHandler.sendMessage(msg);
        }
    }

    public void sendSocialShareEvent() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_EVENT);
        }
    }

    public void sendSocialShareReceivedEvent() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT);
        }
    }

    public void sendSocialShareReceivedAtFirstStartEvent() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT);
        }
    }

    public void sendNumberOfFriendsChangedEvent (int number) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT;
            msg.obj = new Integer(number);

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Every argument is stored as is; the price stays a string so Appsflyer receives it unchanged,
     * and it is parsed only for the Facebook purchase log.
     */
    public void sendTrackAndValidateIapPurchase (
            String publicKey,
            String signature,
            String purchaseData,
            String price,
            String currency,
            HashMap<String, String> additionalParameters,
            IAPValidationListener listener
    ) {

        if (mHandler != null) {
            ValidateIapPurchase vip = new ValidateIapPurchase();
            vip.mPublicKey = publicKey;
            vip.mSignature = signature;
            vip.mPurchaseData = purchaseData;
            vip.mPrice = price;
            vip.mCurrency = currency;
            vip.mAdditionalParameters = additionalParameters;
            vip.mListener = listener;
            Message msg = new Message();
            msg.what = MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE;
            msg.obj = vip;

            mHandler.sendMessage(msg);
        }
    }


    /**
     * Only the Appsflyer wrapper receives the player id; the handler case makes no Facebook call.
     */
    public void setPlayerID (String playerID) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_TYPE_SET_PLAYER_ID;
            msg.obj = playerID;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs a looper for the lifetime of the process unless it is quit; nothing shown here stops
     * it, so each manager instance keeps its own thread running.
     */
    public class EventHandlerThread extends Thread {
        public void run() {
            Looper.prepare();
            // The handler is created after Looper.prepare on this thread, so it binds to this
            // thread's looper and every event is handled here, one at a time, in the order sent.
            // The constructor waits until this line and the init message below have run.
            mHandler = new EventHandler();

            // Queued before the latch opens, and the manager reference only reaches callers after
            // the constructor returns, so caller events land behind this message and find the
            // state already INITIALIZED.
            mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
            // Releases the constructor only after the handler and the init message exist, which is
            // the order the constructor's wait depends on.
            mHandlerReady.countDown();

            // Blocks here dispatching messages to EventHandler.handleMessage; nothing after this
            // line runs until the looper quits.
            Looper.loop();
        }
    }

    /**
     * Bound to the event thread's looper because it is created inside run after Looper.prepare, so
     * handleMessage calls never overlap and arrive in queue order.
     */
    public class EventHandler extends Handler {

        @Override
        public void handleMessage (Message msg) {

            // Outer switch on state, inner switch on msg.what; unknown what codes fall through
            // both switches and are ignored.
            switch (mBiAnalysisManagerState) {
                // Any event message that somehow arrives before initialization is silently dropped
                // here, not held for later.
                case NOT_INITIALIZED:
                    switch (msg.what) {
                        case MSG_TYPE_INITIALIZE_SDK:

                            // A repeated init message after this point matches no INITIALIZED case
                            // and has no effect.
                            mBiAnalysisManagerState = BIAnalysisManagerState.INITIALIZED;
                            break;
                    }

                    break;


                case INITIALIZED:
                    switch (msg.what) {
                        case MSG_TYPE_IAP_EVENT:
                            IAPEvent iapEvent = (IAPEvent) msg.obj;
                            // The Facebook purchase call is wrapped so that its exception is
                            // discarded and the Appsflyer call below still runs.
                            if (mFacebookLogger != null) {
                                try {
                                    mFacebookLogger.logPurchase (
                                            iapEvent.getAmount(),
                                            iapEvent.getCurrency()
                                    );
                                }
                                catch (Exception e) {

                                }
                            }

                            if (mAppsFlyer != null) {
                                // The fixed string passed here is the same for every purchase sent
                                // through sendIAPEvent.
                                mAppsFlyer.trackRevenue(
                                        iapEvent.getCurrencyCode(),
                                        iapEvent.getFloatAmount(),
                                        "IAP_ID1"
                                );
                            }

                            break;
                        case MSG_TYPE_TUTORIAL_COMPLETED:
                            if (mFacebookLogger != null) {
                                // Tutorial completion uses each service's predefined event name
                                // rather than a custom string.
                                mFacebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
                            }

                            if (mAppsFlyer != null) {
                                mAppsFlyer.trackEvent(AFInAppEventType.TUTORIAL_COMPLETION, null);
                            }

                            break;

                        case MSG_TYPE_BANNER_SHOWN_EVENT:
                            // Declared in this case and reused by the interstitial and video cases
                            // below, since all share the switch block's scope.
                            String mpString = (String) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putString("provider", mpString);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_BANNER_SHOWN, params);

                            }

                            if (mAppsFlyer != null) {
                                // A fresh map per event holds the value under Appsflyer's PARAM_1
                                // key; the same pattern is used by every custom event below.
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, mpString);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_BANNER_SHOWN, eventValue);
                            }


                            break;

                        case MSG_TYPE_INTERSTITIAL_SHOWN_EVENT:
                            mpString = (String) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putString("provider", mpString);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, params);
                            }
                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, mpString);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, eventValue);
                            }
                            break;
                        case MSG_TYPE_VIDEO_SHOWN_EVENT:
                            mpString = (String) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putString("provider", mpString);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VIDEO_SHOWN, params);
                            }
                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, mpString);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VIDEO_SHOWN, eventValue);
                            }
                            break;

                        case MSG_TYPE_GEMS_TO_COINS_EVENT:
                            // Converted to double because Facebook's logEvent overload takes a
                            // double value to sum; for example, 25 gems is logged as 25.0. The
                            // variable g is reused by the gems-used and coins-used cases.
                            double g = ((Integer) msg.obj).doubleValue();
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_TO_COINS, g);

                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                // Cast back to int for Appsflyer, so 25.0 is sent as 25; any int
                                // survives the round trip, since double holds every int exactly.
                                eventValue.put(AFInAppEventParameterName.PARAM_1, (int)g);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_GEMS_TO_COINS, eventValue);
                            }

                            break;

                        case MSG_TYPE_GEMS_USED_EVENT:
                            g = ((Integer) msg.obj).doubleValue();
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_USED, g);
                            }
                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, (int)g);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_GEMS_USED, eventValue);
                            }
                            break;

                        case MSG_TYPE_COINS_USED_EVENT:
                            g = ((Integer) msg.obj).doubleValue();
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_COINS_USED, g);

                            }
                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, (int)g);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_COINS_USED, eventValue);
                            }

                            break;

                        case MSG_TYPE_PROGRESS_CHANGED_EVENT:
                            // The (int) cast on an Object unboxes the Integer set by
                            // sendProgressChangedEvent.
                            int p = (int) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putInt("progress", p);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_PROGRESS_CHANGED, params);
                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, p);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_PROGRESS_CHANGED, eventValue);
                            }

                            break;

                        case MSG_TYPE_VEHICLE_UNLOCKED_EVENT:
                            String vu = (String) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putString("vehicle", vu);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, params);
                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1, vu);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, eventValue);
                            }



                            break;

                        case MSG_TYPE_VEHICLE_UPGRADED_EVENT:
                            // Unpacks the two fields carried by sendVehicleUpgradedEvent;
                            // Appsflyer gets the name as PARAM_1 and the points as PARAM_2.
                            VehicleUpgrade vup = (VehicleUpgrade) msg.obj;
                            String vehicleString = vup.mVehicle;
                            int pointsFromUpgrade = vup.mUpgrade;

                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putString("vehicle", vehicleString);
                                params.putInt("upgrade", pointsFromUpgrade);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, params);
                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1,  vehicleString);
                                eventValue.put(AFInAppEventParameterName.PARAM_2,  pointsFromUpgrade);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, eventValue);
                            }
                            break;
                        case MSG_TYPE_LEVEL_UNLOCKED_EVENT:
                            // Declared here and reused for rank and friend counts in the cases
                            // below; the Bundle keys differ, but each value goes under PARAM_1 for
                            // Appsflyer.
                            int level = (int) msg.obj;

                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putInt("level", level);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, params);
                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1,  level);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, eventValue);
                            }

                            break;
                        case MSG_TYPE_RANK_CHANGED_EVENT:
                            level = (int) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putInt("rank", level);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_RANK_CHANGED, params);
                            }

                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1,  level);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_RANK_CHANGED, eventValue);
                            }

                            break;
                        // Facebook gets the custom share name, while Appsflyer gets its predefined
                        // SHARE type, so the two services record this event under different names.
                        case MSG_TYPE_SOCIAL_SHARE_EVENT:
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE);
                            }

                            if (mAppsFlyer != null) {
                                mAppsFlyer.trackEvent(AFInAppEventType.SHARE, null);
                            }
                            break;
                        case MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT:
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED);
                            }

                            // Unlike the plain share, both received-share events use the same
                            // custom name on both services.
                            if (mAppsFlyer != null) {
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED, null);
                            }
                            break;
                        case MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT:
                            if (mFacebookLogger != null) {
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START);
                            }

                            if (mAppsFlyer != null) {
                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START, null);
                            }
                            break;
                        case MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT:
                            level = (int) msg.obj;
                            if (mFacebookLogger != null) {
                                Bundle params = new Bundle();
                                params.putInt("numberOfFriends", level);
                                mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, params);
                            }
                            if (mAppsFlyer != null) {
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                eventValue.put(AFInAppEventParameterName.PARAM_1,  level);

                                mAppsFlyer.trackEvent(CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, eventValue);
                            }

                            break;

                        // Both trackers get the purchase: Facebook through a parsed amount and
                        // Appsflyer through the raw strings plus the validation data.
                        case MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE:
                            ValidateIapPurchase vip = (ValidateIapPurchase) msg.obj;
                            if (mFacebookLogger != null) {
                                try {
                                    // Float.parseFloat throws on a null or non-numeric price and
                                    // is caught below, which skips only the Facebook log. For
                                    // example, price "1.99" with currency "USD" logs 1.99 USD,
                                    // whereas price "abc" sends nothing to Facebook but still
                                    // reaches Appsflyer below.
                                    IAPEvent ie = new IAPEvent(Float.parseFloat(vip.mPrice), vip.mCurrency);

                                    mFacebookLogger.logPurchase (
                                            ie.getAmount(),
                                            ie.getCurrency()
                                    );
                                }
                                catch (Exception e) {

                                }
                            }

                            if (mAppsFlyer != null) {
                                // The listener is handed to the Appsflyer wrapper unchanged, and
                                // nothing in this file calls it directly.
                                mAppsFlyer.validateAndTrackIapPurchase(
                                        vip.mPublicKey,
                                        vip.mSignature,
                                        vip.mPurchaseData,
                                        vip.mPrice,
                                        vip.mCurrency,
                                        vip.mAdditionalParameters,
                                        vip.mListener
                                );
                            }
                            break;
                        case MSG_TYPE_SET_PLAYER_ID:
                            // Applied on the event thread, so a player id sent after earlier
                            // events takes effect only once those queued events have been handled.
                            String playerID = (String) msg.obj;
                            if (mAppsFlyer != null) {
                                mAppsFlyer.setPlayerID(playerID);
                            }
                            break;

                    }

            }
        }

    }

}
