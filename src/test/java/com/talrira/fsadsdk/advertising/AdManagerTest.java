/*
 * Runs AdManager through its builder, lifecycle and show calls inside a Robolectric Activity,
 * against an AdServer whose application, settings and promotions maps fill the startup reply and
 * which records requests, impressions and clicks. setUp resets AdManager's static state and every
 * popup window, then builds a layout with one focused game view. newAds wires listeners that
 * append to the shared events list, and start calls manage then start, waits for priorities and
 * drains both threads. Work moves between AdManager.mHandler's thread and the main looper, so
 * tests call settle or waitFor before asserting. tearDown clears the nofill property and stops the
 * server.
 */
package com.talrira.fsadsdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.talrira.fsadsdk.advertising.AdManager.AdManagerState;
import com.talrira.fsadsdk.advertising.providers.AdProviderAdmob;
import com.talrira.fsadsdk.advertising.providers.AdProviderMobFox;
import com.talrira.fsadsdk.advertising.providers.Interstitials.AdProviderChartboostInterstitial;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AdServer;

/** The ad SDK's jobs, run by a caller's Activity through AdManager's public calls against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Rebuilt in setUp for every test; tests fill its maps before start and read back
     * startupRequests() and count(kind, guid).
     */
    private AdServer server;
    private Activity activity;
    private RelativeLayout layout;
    /**
     * Appended to from listener callbacks on the SDK's thread while the test thread reads it. Most
     * tests compare events.subList(1, size) because entry 0 is "initialized" from the startup
     * callback.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    private final LinkListener links = new LinkListener() {
        public boolean clickAdWithLink(String url) { events.add("click " + url); return true; }

        public boolean canShowAdWithLink(String url) { return true; }
    };

    /**
     * Records each video outcome as a string so tests can assert the order of views and failures.
     */
    private final IVideoAdListener video = new IVideoAdListener() {
        public void onAdFailed() { events.add("video failed"); }

        public void onAdViewed() { events.add("video viewed"); }

        public void onAdCancelled() { events.add("video cancelled"); }
    };

    @Before
    public void setUp() throws Exception {
        // one AdManager per process: its state and the popups are static, so each test starts them afresh
        Field state = AdManager.class.getDeclaredField("mAdManagerState");
        state.setAccessible(true);
        state.set(null, AdManagerState.NOT_INITIALIZED);
        HtmlCrossPromotionDialog.mPopupWindow = null;
        ForcedHtmlCrossPromotion.mPopupWindow = null;
        EulaWindow.mPopupWindow = null;
        DebugWindow.mPopupWindow = null;

        server = new AdServer();
        // Default order puts admobInt first; tests that need the other order overwrite this key
        // before start.
        server.application.put("interstitial_priority", "admobInt,chartboostInt");
        // setup() takes the Activity through create, start and resume before views are attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        View game = new View(activity);
        // -1 and -1 are MATCH_PARENT for width and height, so the game view fills the layout.
        layout.addView(game, new RelativeLayout.LayoutParams(-1, -1));
        activity.setContentView(layout);
        // Runs main-looper work queued by setContentView before focus is assigned.
        idle();
        shadowOf(activity).setCurrentFocus(game); // the focused game view; Robolectric answers getCurrentFocus() from this
    }

    @After
    public void tearDown() {
        // A test that sets nofill would otherwise change how ads fill in the tests after it.
        System.clearProperty("standin.nofill");
        server.stop();
    }

    private AdManager newAds() {
        return new AdManager(activity, layout, links, () -> events.add("initialized"), () -> events.add("promotion shown"))
                .withBaseServerAddress(server.address()).withMarketVariation(0);
    }

    /**
     * manage must come before start. The wait ends when the startup reply has set
     * mReceivedPriorities, and settle then lets the work that reply triggered finish.
     */
    private AdManager start(AdManager ads) {
        ads.manage();
        ads.start();
        waitFor(() -> ads.mReceivedPriorities);
        settle();
        return ads;
    }

    private InterstitialListener interstitialEvents(String name) {
        return new InterstitialListener() {
            public void onInterstitialLoaded() { events.add(name + " loaded"); }

            public void onInterstitialFailed() { events.add(name + " failed"); }

            public void onInterstitialShow() { events.add(name + " show"); }

            public void onInterstitialDismiss() { events.add(name + " dismiss"); }

            public void onInterstitialInteract() { }
        };
    }

    /**
     * Runs every task already queued on the main looper, on the calling thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10,000 ms, idling the main looper on each pass so main-thread
     * work the condition depends on can run; fails with "timed out" past the deadline.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the SDK's thread and the main thread handle all that they were sent. */
    private static void settle() {
        // Four round trips, because handling a message on one thread can post more to the other;
        // each round waits for a marker on mHandler, then idles the main looper.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // Message.obtain with a Runnable sets the message's callback, so the handler runs
            // countDown instead of its own message handling.
            Message marker = Message.obtain(AdManager.mHandler, done::countDown);
            marker.what = 999; // the SDK clears its own messages 0-20, posted runnables (0) too
            AdManager.mHandler.sendMessage(marker);
            // await returns false after 10 seconds, which fails the assertion instead of hanging
            // the test.
            try { assertTrue(done.await(10, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
    }

    private JSONObject promotion(String guid, int placement) throws Exception {
        return new JSONObject().put("type", "reward").put("guid", guid).put("html", "<p>Play " + guid + "</p>")
                .put("click_url", "market://details?id=com.example." + guid).put("target_package_name", "com.example." + guid)
                .put("reward_amount", 50).put("reshow_time", 24).put("placement", placement);
    }

    /** What the WebView tells its client once a page has loaded (Robolectric's WebView loads nothing). */
    private static void pageFinished(WebView page) {
        // Calls the client's callback directly with an empty URL, as the page would on finishing.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
    }

    /**
     * The promotion dialog shows only after its page reports finished, so this fakes that and then
     * drains both threads.
     */
    private void loadPromotionPage() {
        pageFinished(HtmlCrossPromotionDialog.mWebView);
        settle();
    }

    // ---- one test per job ----

    @Test
    public void startupRequestCarriesTheDeviceAndTheReplySetsOrderSettingsAndPromotions() throws Exception {
        // Reverses the default order, so chartboostInt must end up first even though the AdMob
        // provider was added first.
        server.application.put("interstitial_priority", "chartboostInt,admobInt");
        server.settings.put("latest_version", "7");
        server.promotions.put(promotion("p1", 2));
        // Map.of is immutable, so a mutable HashMap copy is handed over; the later check shows its
        // contents are unchanged.
        HashMap<String, String> params = new HashMap<String, String>(Map.of("campaign", "spring"));
        AdManager ads = newAds().withRequestParameters(params).addInterstitialProviderAdMob("unit", null, null)
                .withInterstitialProvider(new AdProviderChartboostInterstitial(activity, "id", "signature"));
        start(ads);

        JSONObject request = server.startupRequests().get(0);
        assertEquals(activity.getPackageName(), request.getString("package_name"));
        assertEquals("android", request.getString("platform"));
        assertEquals("1", request.getString("version"));
        // Zero because no onResume has run yet; after one onResume both start counters read 1.
        assertEquals(0, request.getInt("startCount"));
        // Matches the ANDROID_VERSION value DeviceCapabilities reports, checked a few lines below.
        assertEquals("35", request.getString("drdver"));
        assertFalse(request.getString("res").isEmpty());
        assertEquals("spring", request.getString("campaign"));
        // the caller's parameters and the device's facts are kept for the later requests
        assertEquals(Map.of("campaign", "spring"), params);
        assertEquals("35", DeviceCapabilities.getDeviceCapabilitiesAsMap().get(DeviceCapabilities.ANDROID_VERSION));
        assertTrue(events.contains("initialized"));
        assertEquals("chartboostInt", ads.mInterstitialManager.getProviders().get(0).getName());
        // The setting arrives as the string "7" and is read back as the int 7.
        assertEquals(7, ApplicationSettings.getValueInt(activity, "latest_version", 0));
        assertTrue(ads.hasPromotions());
        ads.onResume(activity);
        assertEquals(1, ads.getStartUpCount());
        assertEquals(1, ads.getStartCountWithVersion());
    }

    @Test
    public void interstitialLoadsAndShows() {
        AdManager ads = start(newAds().withAdProvider(new AdProviderAdmob("banner-unit"))
                .addInterstitialProviderAdMob("unit", null, interstitialEvents("admob")));
        // as the README's onFSAdSdkInitialized, on the SDK's thread
        AdManager.mHandler.post(() -> { ads.loadInterstitial(); ads.showAds(); });
        settle();
        // Called from the test thread only after settle, once the interstitial has loaded.
        ads.showInterstitial();
        settle();
        assertEquals(List.of("admob loaded", "admob show", "admob dismiss"), events.subList(1, events.size()));
        assertEquals(AdManagerState.SHOW_ADS, AdManager.getAdManagerState());
    }

    @Test
    public void rewardedVideoReportsTheReward() {
        AdManager ads = start(newAds().enableVideoAds(video).addVideoAdProviderSupersonic("key", 1));
        assertTrue(ads.hasVideoCampaigns(1));
        ads.showVideoAd(1);
        settle();
        // A show for a group with no campaign reports onAdFailed instead of onAdViewed.
        ads.showVideoAd(2); // no such group: no reward
        settle();
        assertEquals(List.of("video viewed", "video failed"), events.subList(1, events.size()));
    }

    @Test
    public void bannerShowsInTheLayoutAndHides() {
        AdManager ads = start(newAds().withAdProvider(new AdProviderAdmob("banner-unit")));
        ads.showAds();
        settle();
        assertEquals(AdManagerState.SHOW_ADS, AdManager.getAdManagerState());
        // the providers create, show and hide their views from AsyncTasks
        waitFor(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        // The banner is added after the game view, so it is the last child of the layout.
        View banner = layout.getChildAt(layout.getChildCount() - 1);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        ads.hideAds();
        settle();
        assertTrue(ads.isPaused());
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void promotionIsShownCountedClickedAndRewarded() throws Exception {
        // Placement 1 means this promotion may show as soon as ads are shown.
        server.promotions.put(promotion("p1", 1));
        AdManager ads = start(newAds());
        ads.showAds();
        settle();
        loadPromotionPage();
        assertTrue(HtmlCrossPromotionDialog.mPopupWindow.isShowing());
        assertTrue(ads.hasActivePromotion());
        assertTrue(events.contains("promotion shown"));
        // The impression reaches the server asynchronously, so it is polled rather than asserted
        // at once.
        waitFor(() -> server.count("impressions", "p1") == 1);

        ((CrossPromotionInterface) shadowOf(HtmlCrossPromotionDialog.mWebView).getJavascriptInterface("Android")).yes();
        // Asserted without waiting, so the click count is already on the server when yes()
        // returns.
        assertEquals(1, server.count("clicks", "p1"));
        assertTrue(events.contains("click market://details?id=com.example.p1"));
        List<Reward> rewards = ads.getPendingInstallRewards();
        assertEquals(1, rewards.size());
        assertEquals(50, rewards.get(0).Amount());
        // Once marked done and passed back through updateRewardsStatus, the reward leaves the
        // pending list.
        rewards.get(0).markAsDone();
        ads.updateRewardsStatus(rewards);
        assertTrue(ads.getPendingInstallRewards().isEmpty());
    }

    @Test
    public void eulaIsShownOnceAndAccepted() throws Exception {
        // "1" in settings turns the EULA window on.
        server.settings.put("eula_enabled", "1");
        AdManager ads = start(newAds());
        ads.showAds();
        EULAListener eula = new EULAListener() {
            public void onEULAAccepted() { events.add("eula accepted"); }

            public void onEULACanceled() { events.add("eula canceled"); }
        };
        shadowOf(activity).setCurrentFocus(null); // no focused view to show it over: nothing shows, a later ask can
        ads.showEulaWindow(eula);
        settle();
        shadowOf(activity).setCurrentFocus(layout.getChildAt(0));
        ads.showEulaWindow(eula);
        settle();
        WebView page = (WebView) EulaWindow.mPopupWindow.getContentView();
        // The EULA window loads its page from the app's assets, not from the server.
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        pageFinished(page);
        assertTrue(EulaWindow.mPopupWindow.isShowing());
        ((EulaInterface) shadowOf(page).getJavascriptInterface("Android")).accept();
        idle();
        assertNull(EulaWindow.mPopupWindow);
        // After acceptance a further ask shows no window and reports acceptance at once, giving
        // the second "eula accepted"; the first, null-focus ask added nothing.
        ads.showEulaWindow(eula);
        assertEquals(List.of("eula accepted", "eula accepted"), events.subList(1, events.size()));
    }

    @Test
    public void ratingIsAskedEveryEighthTimeUntilRated() {
        AdManager ads = start(newAds());
        // The eighth ask is the one that opens the dialog.
        for (int i = 0; i < 8; i++) ads.askRating();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a view of the store page for this package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        for (int i = 0; i < 8; i++) ads.askRating();
        // Eight more asks after rating open no new dialog, so the latest is still the same one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("samsungapps://ProductDetail/" + activity.getPackageName(), new AppRatingDialog(ads, 2).getRatingUri().toString());
        assertEquals("amzn://apps/android?p=" + activity.getPackageName(), new AppRatingDialog(ads, 1).getRatingUri().toString());
    }

    @Test
    public void debugWindowShowsTheProvidersAndCloses() {
        // Kept in a variable only to read its name in the panel label.
        AdProviderMobFox mobFox = new AdProviderMobFox("mobfox-id");
        AdManager ads = start(newAds().addInterstitialProviderAdMob("unit", null, null)
                .withAdProvider(new AdProviderAdmob("banner-unit")).withAdProvider(mobFox));
        ads.loadInterstitial();
        ads.showAds();
        settle();
        ads.showDebugWindow(layout);
        idle();
        assertTrue(DebugWindow.mPopupWindow.isShowing());
        TableLayout panel = (TableLayout) DebugWindow.mPopupWindow.getContentView();
        panel.getChildAt(1).performClick(); // "Next provider" on the Banner tab
        // Next provider moves from the first banner provider to the second, labelled "2 / 2".
        assertEquals(mobFox.getName() + " 2 / 2", ((TextView) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(1).performClick();
        // A further click wraps back to the first, "admob 1 / 2".
        assertEquals("admob 1 / 2", ((TextView) panel.getChildAt(0)).getText().toString());
        ads.hideAds();
        settle();
        waitFor(() -> { // the providers close and hide their views from AsyncTasks
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof AdView && layout.getChildAt(i).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        });
        ((RadioButton) ((RadioGroup) panel.getChildAt(5)).getChildAt(1)).setChecked(true); // "Interstitial"
        panel.getChildAt(1).performClick(); // "Next provider"
        // Only one interstitial provider was added, so the label reads "1 / 1".
        assertEquals("admobInt 1 / 1", ((TextView) panel.getChildAt(0)).getText().toString());
        ads.hideDebugWindow();
        idle();
        assertNull(DebugWindow.mPopupWindow);
    }

    // ---- the rules ----

    @Test
    public void interstitialsFallThroughInTheServersOrder() throws Exception {
        server.application.put("interstitial_priority", "chartboostInt,admobInt");
        // Makes the chartboost network return no fill, so the chain must fall through to admob.
        System.setProperty("standin.nofill", "chartboost");
        AdManager ads = start(newAds().addInterstitialProviderAdMob("unit", null, interstitialEvents("admob"))
                .withInterstitialProvider(new AdProviderChartboostInterstitial(activity, "id", "sig", interstitialEvents("chartboost"))));
        ads.loadInterstitial();
        settle();
        ads.showInterstitial();
        settle();
        // The failure is reported before admob loads, showing the server's order was tried
        // top-down.
        assertEquals(List.of("chartboost failed", "admob loaded", "admob show", "admob dismiss"), events.subList(1, events.size()));

        // when every network fails, nothing shows and the next load starts again from the top
        events.clear();
        System.setProperty("standin.nofill", "all");
        ads.loadInterstitial();
        settle();
        ads.showInterstitial();
        settle();
        assertFalse(events.contains("admob show"));
        // With nothing loaded, showInterstitial leaves the manager in NO_ADS.
        assertEquals(AdManagerState.NO_ADS, AdManager.getAdManagerState());
    }

    @Test
    public void adFreeModeShowsOnlyWhatIsAskedEvenIfAdFree() {
        AdManager ads = start(newAds().addInterstitialProviderAdMob("unit", null, interstitialEvents("admob"))
                .enableVideoAds(video).addVideoAdProviderSupersonic("key", 1));
        ads.enableAdFreeMode();
        settle();
        // Ad-free mode moves the state to AD_FREE_NO_ADS at once.
        assertEquals(AdManagerState.AD_FREE_NO_ADS, AdManager.getAdManagerState());
        ads.loadInterstitial();
        ads.showVideoAd(1);
        ads.showAds();
        settle();
        // None of the plain calls produced an event in ad-free mode.
        assertEquals(List.of("initialized"), events);
        ads.loadInterstitialEvenIfAdfree();
        settle();
        ads.showInterstitialEvenIfAdfree();
        ads.showInterstitialEvenIfAdfree(); // asked twice: the one ad shows once
        settle();
        ads.showVideoAdEvenIfAdFree(1);
        settle();
        assertEquals(List.of("admob loaded", "admob show", "admob dismiss", "video viewed"), events.subList(1, events.size()));
        // Ad-free mode is stored in preferences as 1.
        assertEquals(1, AdManager.getPrefValueInt(activity, "ADFREE_MODE", 0));
    }

    @Test
    public void promotionsKeepToPlacementInstallsStartCountAndRewards() throws Exception {
        // Installing com.example.installed makes the "installed" promotion target an app already
        // present.
        shadowOf(activity.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.example.installed";
        }});
        server.promotions.put(promotion("installed", 2));
        // Needs a start count of 5, far above the current 0, so it is passed over; p2 is left as
        // the one chosen.
        server.promotions.put(promotion("later", 2).put("start_count", 5));
        server.promotions.put(promotion("p2", 2));
        AdManager ads = start(newAds());
        ads.showAds();
        settle();
        loadPromotionPage();
        assertTrue(ads.hasActivePromotion());
        assertFalse(HtmlCrossPromotionDialog.mPopupWindow.isShowing()); // placement 2: after a game, not at start-up
        // A record is not the event for placement 2, so nothing shows yet.
        ads.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_RECORD_ACHIEVED);
        idle();
        assertFalse(HtmlCrossPromotionDialog.mPopupWindow.isShowing());
        // A completed game is the placement 2 trigger, and the popup appears.
        ads.onCrossPromotionEvent(CrossPromotionManager.CrossPromotionEvent.EVENT_GAME_COMPLETED);
        idle();
        assertTrue(HtmlCrossPromotionDialog.mPopupWindow.isShowing());
        assertEquals("p2", HtmlCrossPromotionDialog.mCurrentPromotion.getGuid());

        // a reward is kept once, and a promotion taken is not offered again
        CrossPromotionInterface buttons = (CrossPromotionInterface) shadowOf(HtmlCrossPromotionDialog.mWebView).getJavascriptInterface("Android");
        buttons.yes();
        // A second yes after the first must not add a second reward.
        buttons.yes();
        idle();
        assertNull(HtmlCrossPromotionDialog.mPopupWindow);
        assertEquals(1, ads.getPendingInstallRewards().size());
        // Resuming does not offer the taken promotion again.
        ads.onResume(activity);
        idle();
        assertNull(HtmlCrossPromotionDialog.mPopupWindow);
    }
}
