package com.talrira.fsadsdk.advertising.utils;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Requests each URL with a GET in the background; the reply is read and dropped. */
public class UrlOpener extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        for (String url : urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = connection.getInputStream();
                while (in.read() != -1) { }
                in.close();
                AdUtils.log("URL answered " + connection.getResponseCode() + ": " + url);
                connection.disconnect();
            } catch (Exception e) {
                AdUtils.log("URL failed: " + url + " " + e.getMessage());
            }
        }
        return null;
    }
}
