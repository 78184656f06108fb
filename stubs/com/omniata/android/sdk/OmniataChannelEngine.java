// Stand-in for com.omniata.android.sdk.OmniataChannelEngine (Omniata SDK, not served by Maven
// Central): the answer to a channel read.
package com.omniata.android.sdk;

import org.json.JSONArray;

public interface OmniataChannelEngine {
    void onSuccess(int channelId, JSONArray content);

    void onError(int channelId, Exception e);
}
