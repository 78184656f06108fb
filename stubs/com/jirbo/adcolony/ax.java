// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// ax = the SDK's shared state (ADC). c is the controller: c.a(options, appId, zones) configures
// the zones, each of which then has an ad unless the network "adcolony" is set not to fill
// (standin.AdNetwork), told to the availability listeners U; c.a(ad) plays an ad to its end and
// rewards it through the reward listeners V; c.d records events.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import standin.AdNetwork;

public class ax {
    public static final ArrayList<aa> U = new ArrayList<aa>();
    public static final ArrayList<av> V = new ArrayList<av>();
    public static final ArrayList<al> W = new ArrayList<al>();
    public static HashMap<String, Boolean> X;
    public static final Controller c = new Controller();
    public static Activity A;
    public static as z;
    public static int S;
    public static boolean f, h, j, k, m, p, q, u_2;

    /** Disables the SDK with a message. */
    public static void a(String message) {
        cu.d.b(message);
        h = true;
    }

    /** Takes the current activity. */
    public static void a(Activity activity) { A = activity; }

    /** Takes the activity the SDK is configured with. */
    public static void b(Activity activity) { A = activity; }

    public static class Controller {
        public final Events d = new Events();
        private String[] mZones = new String[0];

        public void a(String clientOptions, String appId, String[] zoneIds) {
            mZones = zoneIds;
            AdNetwork.later(new Runnable() {
                public void run() { notifyAvailability(); }
            });
        }

        void notifyAvailability() {
            for (String zone : mZones) {
                boolean fill = !u.a && !h && AdNetwork.fills("adcolony");
                if (X != null) X.put(zone, fill);
                for (aa listener : new ArrayList<aa>(U)) listener.onAdColonyAdAvailabilityChange(fill, zone);
            }
        }

        public void a(as ad) {
            AdNetwork.later(new Runnable() {
                public void run() { reward(true); }
            });
        }

        void reward(final boolean success) {
            AdNetwork.later(new Runnable() {
                public void run() {
                    for (av listener : new ArrayList<av>(V)) listener.onAdColonyV4VCReward(new aw(success));
                }
            });
        }
    }

    public static class Events {
        public void a(String event, Object data, as ad) { cu.c.b("event " + event); }
    }
}
