/*
 * init builds the single shared instance that instance() returns, and callers feed it provider
 * names through recordClick and recordImpression. Every counter access holds the instance's lock;
 * sendStatistics takes a snapshot of the counts as a JSON body and clears them under that lock,
 * then posts from a new thread, so the caller never waits on the network.
 */
package com.talrira.fsadsdk.statistics;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts banner clicks and impressions per provider. sendStatistics posts the counts since the
 * last send to the ad server's api/ad_statistics as
 * {"data": {"package_name", "platform", "clicks": {provider: n}, "impressions": {provider: n}}}.
 */
public class AdStatisticRecorder {
    /**
     * Stays null until init runs, so instance() returns null before then.
     */
    private static AdStatisticRecorder sInstance;

    private final AdManager mAdManager;
    private final String mPackageName;
    private final Map<String, Integer> mClicks = new TreeMap<String, Integer>();
    private final Map<String, Integer> mImpressions = new TreeMap<String, Integer>();

    private AdStatisticRecorder(AdManager adManager, String packageName) {
        mAdManager = adManager;
        mPackageName = packageName;
    }

    /**
     * Calling init again replaces the instance, and any counts not yet sent are dropped with the
     * old one.
     */
    public static synchronized void init(AdManager adManager, String packageName) {
        sInstance = new AdStatisticRecorder(adManager, packageName);
    }

    public static synchronized AdStatisticRecorder instance() {
        return sInstance;
    }

    /**
     * An unseen provider starts at 1, so two clicks on "admob" leave {admob=2}; a null provider
     * name makes the TreeMap throw NullPointerException.
     */
    private static void add(Map<String, Integer> counters, String provider) {
        Integer n = counters.get(provider);
        counters.put(provider, n == null ? 1 : n + 1);
    }

    public synchronized void recordClick(String provider) {
        add(mClicks, provider);
    }

    public synchronized void recordImpression(String provider) {
        add(mImpressions, provider);
    }

    public synchronized void clearCounters() {
        mClicks.clear();
        mImpressions.clear();
    }

    public void sendStatistics() {
        final String body;
        synchronized (this) {
            // With both maps empty the method returns without building a body or starting a
            // thread.
            if (mClicks.isEmpty() && mImpressions.isEmpty()) return;
            try {
                JSONObject data = new JSONObject();
                data.put("package_name", mPackageName);
                data.put("platform", mAdManager.getPlatformName());
                data.put("clicks", new JSONObject(mClicks));
                data.put("impressions", new JSONObject(mImpressions));
                // If building the JSON fails, the method logs and returns before clearCounters, so
                // those counts stay for the next send.
                body = new JSONObject().put("data", data).toString();
            } catch (Exception e) {
                AdUtils.log("AdStats: " + e.getMessage());
                return;
            }
            // Clearing under the same lock as the snapshot means a count recorded meanwhile goes
            // into the next send, neither lost nor sent twice.
            clearCounters();
        }
        // The path is appended directly to getBaseAddress(), outside the lock since it touches no
        // counter.
        final String url = mAdManager.getBaseAddress() + "api/ad_statistics";
        new Thread() {
            @Override
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpPost post = new HttpPost(url);
                    post.addHeader("content-type", "application/json");
                    post.setEntity(new StringEntity(body));
                    HttpResponse response = client.execute(post);
                    AdUtils.log("AdStats sent: " + response.getStatusLine());
                    // Consuming the entity frees the connection before the manager is shut down.
                    if (response.getEntity() != null) response.getEntity().consumeContent();
                } catch (Exception e) {
                    AdUtils.log("AdStats not sent: " + e.getMessage());
                } finally {
                    // Each send makes its own DefaultHttpClient, so its connection manager is shut
                    // down here whether or not the post worked.
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    @Override
    public synchronized String toString() {
        return "clicks " + mClicks + ", impressions " + mImpressions;
    }
}
