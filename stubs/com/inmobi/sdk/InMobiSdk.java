// Stand-in for com.inmobi.sdk.InMobiSdk (InMobi SDK 6, not served by Maven Central).
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {
    public static void init(Context context, String accountId) { }
}
