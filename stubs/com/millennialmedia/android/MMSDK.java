// Stand-in for the Millennial Media SDK 5 (not served by Maven Central): initialisation and the default view id of ad views.
package com.millennialmedia.android;

import android.content.Context;

public final class MMSDK {
    public static void initialize(Context context) { }

    public static int getDefaultAdId() { return 1897808289; }
}
