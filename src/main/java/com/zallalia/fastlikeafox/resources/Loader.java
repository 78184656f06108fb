package com.zallalia.fastlikeafox.resources;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.net.HttpStatus;
import com.zallalia.fastlikeafox.App;
import com.zallalia.fastlikeafox.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The Loader class loads binary and JSON data over HTTP.
 *
 * It loads asynchronously, and provides useful callbacks when loading fails.
 * Redirects reported through a "Refresh" header are followed a limited number of times.
 */
public class Loader {
    public interface BinaryParser {
        void parse(InputStream contents) throws IOException;
        void failed(); // Called if the asset could not be loaded.
        void notModified(); // Called if the server answered 304 Not Modified.
    }
    
    public interface JsonParser {
        void parse(JsonReader json) throws IOException;
        void failed(); // Called if the asset could not be loaded.
        void notModified(); // Called if the server answered 304 Not Modified.
    }

    /**
     * Counts requests sent. It goes up for each send, including redirect resends, and
     * handleHttpResponse, failed or cancelled lowers it once per outcome it handles.
     */
    public static int urlLoaderCount;

    private static synchronized void changeCount(int delta) {
        urlLoaderCount += delta;
    }

    /**
     * Gets JSON from a URL at a given path.
     * 
     * @param path the path to get the JSON at
     * @param parser the JsonParser instance that receives a JsonReader over the response
     */
    public static void loadJson(String path, final JsonParser parser) {
        final String url = path;
        loadBinary(path, new Loader.BinaryParser() {
            @Override
            public void parse(InputStream contents) {
                try {
                    // Any exception while decoding or parsing, runtime ones included, is logged
                    // and reported through parser.failed().
                    JsonReader json = new JsonReader(new InputStreamReader(contents, "UTF-8"));
                    parser.parse(json);
                } catch (Exception e) {
                    Gdx.app.error("TipTap", "Error while retrieving JSON from " + url, e);
                    parser.failed();
                }
            }

            @Override
            public void notModified() {
                parser.notModified();
            }

            @Override
            public void failed() {
                parser.failed();
            }
        });
    }
    
    /**
     * Gets binary data from a URL at a given path.
     * 
     * @param pathOrUrl the URL to fetch
     * @param callback receives the response stream or the failure
     */
    public static void loadBinary(String pathOrUrl, BinaryParser callback) {
        loadBinary(pathOrUrl, callback, null);
    }

    /**
     * Gets binary data from a URL at a given path.
     * 
     * @param pathOrUrl the URL to fetch
     * @param callback receives the response stream or the failure
     * @param etag value sent in the "X-Cache-Hash" header, or null to send none.
     */
    public static void loadBinary(String pathOrUrl, BinaryParser callback, String etag) {
        final String url = pathOrUrl;
        
        // The "offline" preference defaults to true, so no request is made until it is set to
        // false. failed() then runs at once on the caller's thread, before this method returns.
        if (App.getPreferences().getBoolean("offline", true)) {
            Gdx.app.error("Loader", "Tried to hit the network in offline mode: " + url);
            callback.failed();
            return;
        }

        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl(url);
        if (etag != null) {
            request.setHeader("X-Cache-Hash", etag);
        }

        // The HttpFetcher constructor sends the request straight away. Redirects reuse the same
        // fetcher.
        changeCount(1);
        new HttpFetcher(callback, request);
    }
    
    public static void post(String pathOrUrl, Map<String, String> args, final JsonParser callback) {
        final String url = pathOrUrl;
        
        if (App.getPreferences().getBoolean("offline", true)) {
            Gdx.app.error("Loader", "Tried to post to the network in offline mode: " + url);
            callback.failed();
            return;
        }

        Net.HttpRequest request = new Net.HttpRequest("POST");
        request.setUrl(url);
        // The args are form-encoded as the request body.
        request.setContent(HttpParametersUtils.convertHttpParameters(args));
        
        Loader.BinaryParser binaryCallback = new Loader.BinaryParser() {
            @Override
            public void parse(InputStream contents) {
                try {
                    JsonReader json = new JsonReader(new InputStreamReader(contents, "UTF-8"));
                    callback.parse(json);
                } catch (Exception e) {
                    Gdx.app.error("TipTap", "Error while retrieving JSON from " + url, e);
                    callback.failed();
                }
            }

            @Override
            public void notModified() {
                callback.notModified();
            }

            @Override
            public void failed() {
                callback.failed();
            }
        };

        changeCount(1);
        new HttpFetcher(binaryCallback, request);
    }
    
   
    /**
     * One fetcher per request. It keeps the request and callback across "Refresh" redirects, up to
     * the mRetries limit.
     */
    private static class HttpFetcher implements Net.HttpResponseListener {
        private Net.HttpRequest mRequest;
        private BinaryParser mParser;
        private int mRetries;
        
        HttpFetcher(BinaryParser parser, Net.HttpRequest request) {
            mParser = parser;
            mRequest = request;
            // The limit of 3 lets at most two redirects be followed: 3→2 and 2→1 resend, and 1→0
            // fails.
            mRetries = 3;
            
            Gdx.net.sendHttpRequest(request, this);
        }
        
        public void handleHttpResponse (Net.HttpResponse httpResponse) {
            HttpStatus status = httpResponse.getStatus();
            int statusCode = status.getStatusCode();
            try {
                // A 304 is reported without reading any body.
                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    mParser.notModified();
                    return;
                }
    
                if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // The new location comes in the "Refresh" header as "url=...";
                    // retry with it appended to BASE_URL.
                    String refresh = httpResponse.getHeader("Refresh");
                    if (refresh == null) {
                        mParser.failed();
                        return;
                    }
                    
                    int urlStart = refresh.indexOf("url=");
                    if (urlStart == -1) {
                        mParser.failed();
                        return;
                    }
                    
                    // Takes everything after "url=". For example "0; url=/a/b" yields "/a/b",
                    // which is then appended to Game.BASE_URL as it stands.
                    String newUrl = refresh.substring(urlStart + 4);
                    
                    // The URL is updated before the limit check, so later logging shows the
                    // redirect target.
                    mRequest.setUrl(Game.BASE_URL + newUrl);
                    if (--mRetries == 0) {
                        mParser.failed();
                        return;
                    }
                    
                    // The resend is posted to the application thread. The count rises here because
                    // this response's finally block lowers it.
                    Gdx.app.postRunnable(new Runnable() {
                        public void run() {
                            changeCount(1);
                            Gdx.net.sendHttpRequest(mRequest, HttpFetcher.this);
                        }
                    });

                    return;
                }

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Gdx.app.error("TipTap", "Error " + statusCode + " while retrieving " + mRequest.getUrl());
                    mParser.failed();
                    return;
                }
                
                InputStream is = null;
                try {
                    is = httpResponse.getResultAsStream();
                    mParser.parse(is);
                } catch (IOException e) {
                    e.printStackTrace();
                    mParser.failed();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mParser.failed();
                    }
                }
            } finally {
                // The count is lowered in a finally block, so every return path above counts down
                // exactly once.
                changeCount(-1);
            }
        }

        public void failed (Throwable t) {
            t.printStackTrace();
            changeCount(-1);
            mParser.failed();
        }

        public void cancelled () {
            changeCount(-1);
            mParser.failed();
        }
    };
}
