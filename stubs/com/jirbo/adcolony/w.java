// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// w = the work done on resume: the current activity is taken and the zones' availability told again.
package com.jirbo.adcolony;

import android.app.Activity;

public class w implements Runnable {
    private final Activity mActivity;

    public w(Activity activity) { mActivity = activity; }

    public void run() {
        ax.a(mActivity);
        standin.AdNetwork.later(new Runnable() {
            public void run() { ax.c.notifyAvailability(); }
        });
    }
}
