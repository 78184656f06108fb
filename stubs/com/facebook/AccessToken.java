// Stand-in for com.facebook.AccessToken (Facebook Android SDK core). The current token is kept in
// the preferences "com.facebook.AccessTokenManager" so that it outlasts the session; a change is
// told to every AccessTokenTracker.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() { return mToken; }

    public String getUserId() { return mUserId; }

    private static SharedPreferences prefs() {
        return FacebookSdk.sContext.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        if (sCurrent == null && FacebookSdk.sContext != null && prefs().contains("token")) {
            sCurrent = new AccessToken(prefs().getString("token", null), prefs().getString("user", null));
        }
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = getCurrentAccessToken();
        synchronized (AccessToken.class) {
            sCurrent = token;
            if (FacebookSdk.sContext != null) {
                if (token == null) prefs().edit().clear().commit();
                else prefs().edit().putString("token", token.mToken).putString("user", token.mUserId).commit();
            }
        }
        AccessTokenTracker.changed(old, token);
    }
}
