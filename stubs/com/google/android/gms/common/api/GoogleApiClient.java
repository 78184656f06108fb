// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Play services base, served only
// as an AAR): the APIs an activity uses with their options; connected from build to disconnect.
package com.google.android.gms.common.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Activity mActivity;
    private final Map<Api<?>, Object> mApis;
    /**
     * Starts true, so the client counts as connected from build; in Play services a built client
     * is connected only after connect() or enableAutoManage.
     */
    private boolean mConnected = true;

    private GoogleApiClient(Activity activity, Map<Api<?>, Object> apis) {
        mActivity = activity;
        mApis = apis;
    }

    public Activity getActivity() { return mActivity; }

    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) { return (O) mApis.get(api); }

    public boolean isConnected() { return mConnected; }

    public void disconnect() { mConnected = false; }

    public static final class Builder {
        private final Activity mActivity;
        private final Map<Api<?>, Object> mApis = new HashMap<Api<?>, Object>();

        public Builder(Activity activity) { mActivity = activity; }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public GoogleApiClient build() { return new GoogleApiClient(mActivity, mApis); }
    }
}
