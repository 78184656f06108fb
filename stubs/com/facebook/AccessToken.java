// Stand-in for com.facebook.AccessToken (Facebook Android SDK core), with the user's profile. The current token is kept in
// the preferences "com.facebook.AccessTokenManager" so that it outlasts the session; a change is
// told to every AccessTokenTracker.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {
    private static AccessToken sCurrent;
    private final String mToken;
    private final String mUserId;
    private final String mProfile;

    public AccessToken(String token, String userId) {
        this(token, userId, "{\"id\":" + org.json.JSONObject.quote(userId) + "}");
    }

    /** profile: the user's Graph fields as JSON ({"id","name","email"}), as the login screen gave them. */
    public AccessToken(String token, String userId, String profile) {
        mToken = token;
        mUserId = userId;
        mProfile = profile;
    }

    public String getProfile() { return mProfile; }

    public String getToken() { return mToken; }

    public String getUserId() { return mUserId; }

    private static SharedPreferences prefs() {
        return FacebookSdk.sContext.getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        if (sCurrent == null && FacebookSdk.sContext != null && prefs().contains("token")) {
            sCurrent = new AccessToken(prefs().getString("token", null), prefs().getString("user", null), prefs().getString("profile", "{}"));
        }
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = getCurrentAccessToken();
        synchronized (AccessToken.class) {
            sCurrent = token;
            if (FacebookSdk.sContext != null) {
                if (token == null) prefs().edit().clear().commit();
                else prefs().edit().putString("token", token.mToken).putString("user", token.mUserId).putString("profile", token.mProfile).commit();
            }
        }
        AccessTokenTracker.changed(old, token);
    }
}
