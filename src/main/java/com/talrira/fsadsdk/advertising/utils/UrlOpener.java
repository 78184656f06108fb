/*
 * Works as a fire-and-forget pinger: execute(url, ...) requests each URL in turn on the AsyncTask
 * worker and logs its status code or error. Each URL has its own try block, so one failing URL
 * does not stop the rest.
 */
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
                try {
                    InputStream in = connection.getInputStream();
                    try {
                        // The whole body is drained before the status is logged; the stream is
                        // closed and the connection dropped even if reading throws.
                        while (in.read() != -1) { }
                    } finally {
                        in.close();
                    }
                    AdUtils.log("URL answered " + connection.getResponseCode() + ": " + url);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                AdUtils.log("URL failed: " + url + " " + e.getMessage());
            }
        }
        return null;
    }
}
