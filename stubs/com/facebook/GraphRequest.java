// Stand-in for com.facebook.GraphRequest (Facebook Android SDK core): a GET of the Graph API's
// /me with the given parameters and access token, answered on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) { mParameters = parameters; }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                JSONObject json = null;
                try {
                    Uri.Builder uri = Uri.parse("https://graph.facebook.com/me").buildUpon();
                    for (String key : mParameters.keySet()) uri.appendQueryParameter(key, String.valueOf(mParameters.get(key)));
                    if (mToken != null) uri.appendQueryParameter("access_token", mToken.getToken());
                    InputStream in = new URL(uri.build().toString()).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1; ) out.write(b);
                    in.close();
                    json = new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    json = null;
                }
                final JSONObject result = json;
                main.post(new Runnable() {
                    public void run() { mCallback.onCompleted(result, new GraphResponse(result)); }
                });
            }
        }.start();
    }
}
