// Stand-in for com.facebook.login.LoginManager (Facebook Android SDK login). logInWithReadPermissions
// starts the Facebook login screen (action "com.facebook.LOGIN", extra "permissions"), which
// answers with the extras "access_token", "user_id", "name" and "email", or without them when the user cancels;
// the answer comes through the CallbackManager and makes the current access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() { return sInstance; }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.Callback() {
            public void onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra("access_token");
                if (resultCode == Activity.RESULT_CANCELED || (data == null)) {
                    callback.onCancel();
                } else if (token == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"), profile(data));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    private static String profile(Intent data) {
        java.util.Map<String, String> profile = new java.util.HashMap<String, String>();
        for (String key : new String[] {"user_id", "name", "email"}) profile.put(key.equals("user_id") ? "id" : key, data.getStringExtra(key));
        return new org.json.JSONObject(profile).toString();
    }

    /**
     * The intent is limited to this app's own package, so a screen inside the app answers, whereas
     * the SDK opens the Facebook app or its web login dialog.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.setPackage(activity.getPackageName());
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the access token is cleared in this stub; the SDK also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
