// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// y = the task that reads the device's details when the SDK is configured.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.AsyncTask;

public class y extends AsyncTask<Void, Void, Void> {
    private final Activity mActivity;

    public y(Activity activity) { mActivity = activity; }

    protected Void doInBackground(Void... params) {
        ax.a(mActivity);
        return null;
    }
}
