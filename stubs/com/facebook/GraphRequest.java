// Stand-in for com.facebook.GraphRequest (Facebook Android SDK core): the Graph API's /me, answered
// on the main thread from the profile that the login screen gave with the current access token
// (its id, name and email, and no friends), or with no object when nobody is logged in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) { }

    public void executeAsync() {
        JSONObject json = null;
        try {
            if (mToken != null) json = new JSONObject(mToken.getProfile()).put("friends", new JSONObject().put("data", new org.json.JSONArray()));
        } catch (Exception e) {
            json = null;
        }
        final JSONObject result = json;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { mCallback.onCompleted(result, new GraphResponse(result)); }
        });
    }
}
