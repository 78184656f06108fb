/*
 * Exercises the analytics layer under Robolectric by making its public calls and then waiting for
 * what each integration writes to the shadowed Android log, or for the HTTP request it posts. Each
 * test gets a fresh Activity from setUp. waitForLog polls ShadowLog for up to about five seconds,
 * because the events are logged after the calling method has returned. Answers that arrive on
 * other threads, such as IAP validation results and ad-server posts, pass through blocking queues
 * that are polled with a ten-second timeout.
 */
package com.talrira.fssdk.BIAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.statistics.AdStatisticRecorder;
import com.talrira.fsadsdk.statistics.AnalyticsManager;
import com.talrira.fssdk.account.IAPValidationListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** BIAnalysisManager, the AppsFlyer IAP validation, AnalyticsManager and AdStatisticRecorder. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it can serve as a live
        // Context and Activity for the managers.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Game events reach Facebook App Events and AppsFlyer; a signed purchase validates, a forged one fails. */
    @Test
    public void biEventsAndIapValidation() throws Exception {
        BIAnalysisManager bi = new BIAnalysisManager(activity).withAppsflyer("af-dev-key", null).withFacebook();
        // The calls below start only once the private mHandler field is non-null, polled for up to
        // 500 × 10 ms = 5 s; the next line allows a little more time after that.
        for (int i = 0; i < 500 && field(bi, "mHandler") == null; i++) Thread.sleep(10);
        Thread.sleep(50);
        bi.setPlayerID("player-7");
        bi.sendVehicleUpgradedEvent("truck", 3);
        bi.sendTutorialCompletedEvent();
        // The match is exact, so each expected line must agree with the logged text character for
        // character, including the order of the map entries.
        waitForLog("AppsFlyer", "af_tutorial_completion null user player-7");
        waitForLog("AppsFlyer", "EVENT_NAME_VEHICLE_UPGRADE {af_param_2=3, af_param_1=truck} user player-7");
        waitForLog("AppEvents", "fb_mobile_tutorial_completion");
        waitForLog("AppEvents", "EVENT_NAME_VEHICLE_UPGRADE Bundle[{upgrade=3, vehicle=truck}]");

        // A fresh RSA key pair is made on every run, so the test embeds no fixed key. The
        // signature is SHA1withRSA over the UTF-8 bytes of the purchase JSON, and both the
        // signature and the key are Base64 without line breaks.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Result result = new Result();
        // The extra-parameter map is empty here; result.next() waits up to 10 s for the listener's
        // answer.
        bi.sendTrackAndValidateIapPurchase(publicKey, signature, purchase, "0.99", "EUR", new HashMap<String, String>(), result);
        assertEquals("success", result.next());
        // 0.9900000095367432 is the float nearest 0.99, widened to double, so the price string is
        // logged after conversion to float.
        waitForLog("AppEvents", "purchase 0.9900000095367432 EUR null");
        // Changing "100" to "1000" makes the product gems_1000, so the data no longer matches the
        // signature made above; this call also passes null instead of a map.
        bi.sendTrackAndValidateIapPurchase(publicKey, signature, purchase.replace("100", "1000"), "9.99", "EUR", null, result);
        assertEquals("failed Invalid purchase signature", result.next());
    }

    /** AnalyticsManager's events and revenue reach the Omniata SDK. */
    @Test
    public void analyticsManagerTracks() throws Exception {
        // trackEvent and trackRevenue return true at once. The request that is actually built
        // shows up later as a query string under the "Omniata" log tag, so the test waits on the
        // log.
        AnalyticsManager analytics = new AnalyticsManager(activity, AnalyticsManager.eAnalyticsProvider.ANALYTICS_PROVIDER_OMNIATA, "om-key", "user-1", "org");
        assertTrue(analytics.trackEvent("level_done", new JSONObject().put("level", 4)));
        assertTrue(analytics.trackRevenue(1.5, "USD", null));
        // The keys of the event's JSON object appear as extra query parameters after
        // om_event_type, here level=4.
        waitForLog("Omniata", "api_key=om-key&uid=user-1&om_event_type=level_done&level=4");
        waitForLog("Omniata", "api_key=om-key&uid=user-1&om_event_type=om_revenue&total=1.5&currency_code=USD");
    }

    /** Clicks and impressions are counted per provider and sent to the ad server once, then cleared. */
    @Test
    public void adStatisticsAreCountedAndSent() throws Exception {
        final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        // Port 0 on loopback lets the system choose a free port. The handler records "path body"
        // and replies 200 with length -1, which in the HttpServer API means the response has no
        // body.
        HttpServer adServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        adServer.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " " + read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        adServer.start();
        try {
            // The base address uses whatever port the server was given, so the ad statistics post
            // reaches this handler.
            AdManager adManager = new AdManager(activity, null, null, null, null)
                    .withBaseServerAddress("http://127.0.0.1:" + adServer.getAddress().getPort());
            AdStatisticRecorder.init(adManager, "com.example.game");
            AdStatisticRecorder recorder = AdStatisticRecorder.instance();
            recorder.recordImpression("admob");
            recorder.recordImpression("admob");
            recorder.recordClick("admob");
            recorder.recordImpression("inmobi");
            // Counts are kept per provider name: two impressions and one click for admob, one
            // impression for inmobi.
            assertEquals("clicks {admob=1}, impressions {admob=2, inmobi=1}", recorder.toString());
            recorder.sendStatistics();
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post, post.startsWith("/api/ad_statistics "));
            // The posted body is JSON whose "data" object holds the clicks and impressions maps
            // and the package name passed to init.
            JSONObject data = new JSONObject(post.substring(post.indexOf(' ') + 1)).getJSONObject("data");
            assertEquals("{\"admob\":1}", data.getJSONObject("clicks").toString());
            assertEquals("{\"admob\":2,\"inmobi\":1}", data.getJSONObject("impressions").toString());
            assertEquals("com.example.game", data.getString("package_name"));
            // After sending, both counters are empty, so the same counts are not sent twice.
            assertEquals("clicks {}, impressions {}", recorder.toString());
        } finally {
            // The server is stopped at once, even when an assertion above has failed.
            adServer.stop(0);
        }
    }

    /**
     * Scans every message under the tag on each pass, up to 500 passes 10 ms apart, and returns on
     * the first exact match.
     */
    private static void waitForLog(String tag, String message) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(message)) return;
            Thread.sleep(10);
        }
        // On timeout the failure lists every message the tag did record, so a mismatch in wording
        // can be seen.
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) seen.append("\n  ").append(item.msg);
        fail(tag + " did not record \"" + message + "\"; it recorded:" + seen);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1 (end of stream), then decodes the whole body as UTF-8.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toString("UTF-8");
    }

    /**
     * Reads a private field through reflection. getDeclaredField searches only the object's own
     * class, not its superclasses, and any failure becomes an AssertionError.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns the two IAPValidationListener callbacks into queued strings, so the test thread can
     * wait for whichever one arrives.
     */
    private static class Result implements IAPValidationListener {
        private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();

        public void onIapSuccess() { mQueue.add("success"); }

        public void onIapFailed(String error) { mQueue.add("failed " + error); }

        /**
         * Returns "no answer" after 10 s instead of null, so assertEquals shows a readable
         * mismatch.
         */
        String next() throws InterruptedException {
            String r = mQueue.poll(10, TimeUnit.SECONDS);
            return r == null ? "no answer" : r;
        }
    }
}
