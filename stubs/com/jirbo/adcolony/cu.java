// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// cu = the SDK logger; c = its info and d = its error channel, b(message) logs.
package com.jirbo.adcolony;

import android.util.Log;

public class cu {
    public static final L c = new L(Log.INFO);
    public static final L d = new L(Log.ERROR);

    public static class L {
        private final int mPriority;

        L(int priority) { mPriority = priority; }

        public void b(String message) { Log.println(mPriority, "AdColony", message); }
    }
}
