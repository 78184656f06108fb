// Stand-in for com.facebook.GraphResponse (Facebook Android SDK core): the Graph API's reply.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJson;

    GraphResponse(JSONObject json) { mJson = json; }

    /** The reply's JSON object, or null when the request failed. */
    public JSONObject getJSONObject() { return mJson; }
}
