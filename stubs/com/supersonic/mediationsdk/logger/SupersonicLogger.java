// Stand-in for the Supersonic mediation SDK 6 (not served by Maven Central): the SDK logger; its lines go to the
// device log and to the app's LogListener.
package com.supersonic.mediationsdk.logger;

import android.util.Log;

public class SupersonicLogger {
    public enum SupersonicTag { API, ADAPTER_API, ADAPTER_CALLBACK, NETWORK, INTERNAL, NATIVE }

    LogListener mListener;

    public void log(SupersonicTag tag, String message, int logLevel) {
        Log.println(Log.DEBUG + Math.max(0, Math.min(logLevel, 3)), "Supersonic", tag + " " + message);
        if (mListener != null) mListener.onLog(tag, message, logLevel);
    }
}
