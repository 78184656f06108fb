package com.talrira.fsadsdk.statistics;

import org.json.JSONArray;

/** Receives the messages of an analytics channel. */
public interface IChannelListener {
    void onMessageReceived(JSONArray messages);

    void onMessageReadFailed();
}
