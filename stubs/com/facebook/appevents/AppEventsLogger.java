// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook Android SDK app events): app
// activations, events and purchases go to the device log under the tag "AppEvents".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Nothing is sent to Facebook in this stub; each call only writes a line to the device log.
 */
public class AppEventsLogger {
    private AppEventsLogger() { }

    public static void activateApp(Context context) { Log.i("AppEvents", "activate " + context.getPackageName()); }

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

    public void logEvent(String eventName) { Log.i("AppEvents", eventName); }

    public void logEvent(String eventName, double valueToSum) { Log.i("AppEvents", eventName + " " + valueToSum); }

    public void logEvent(String eventName, Bundle parameters) { Log.i("AppEvents", eventName + " " + parameters); }

    public void logPurchase(BigDecimal amount, Currency currency) { logPurchase(amount, currency, null); }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i("AppEvents", "purchase " + amount + " " + currency + " " + parameters);
    }
}
