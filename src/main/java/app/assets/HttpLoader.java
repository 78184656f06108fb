/*
 * Downloads a resource with an HTTP GET through libGDX's Net module and reports a stream, a
 * not-modified answer or a failure to a DownloadListener. fetchWithHash refuses the call when the
 * offline preference is set; otherwise it creates the request, raises the shared activeRequests
 * counter and hands the request to a FetchHandler, which sends it at once. handleHttpResponse
 * chooses by response code and lowers the counter in its finally block. A 302 is followed by
 * resending the same request object from a runnable posted to the application thread.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import game.GameApp;
import game.PlayScreen;

import java.io.IOException;
import java.io.InputStream;

public class HttpLoader {
    /**
     * Raised once per send, including each redirect that is followed, and lowered once per
     * response that handleHttpResponse handles or failure that failed reports.
     */
    public static int activeRequests;

    private static synchronized void changeCount(int delta) {
        activeRequests += delta;
    }

    public static void fetch(String url, DownloadListener callback) {
        fetchWithHash(url, callback, null);
    }

    public static void fetchWithHash(String url, DownloadListener callback, String cacheHash) {
        // The preference defaults to true, so fetches are refused until offline is stored as
        // false; the refusal calls onFailure synchronously and leaves the counter unchanged.
        if (GameApp.getPrefs().getBoolean("offline", true)) {
            Gdx.app.j("Loader", "Tried to hit the network in offline mode: " + url);
            callback.onFailure();
            return;
        }
        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.j(url);
        if (cacheHash != null)
            request.setHeader("X-Cache-Hash", cacheHash);
        // Raised before the handler is built because its constructor sends immediately, so a
        // response may be handled, and the count lowered, before this method returns.
        changeCount(1);
        new FetchHandler(callback, request);
    }

    public interface DownloadListener {
        void onFailure();

        void onNotModified();

        /**
         * The handler closes the stream in its finally block as soon as this returns, so
         * implementations must finish reading before returning.
         */
        void onStream(InputStream inputStream) throws IOException;
    }

    private static class FetchHandler implements Net.HttpResponseListener {
        private DownloadListener callback;
        private int redirectsLeft;
        private Net.HttpRequest request;

        FetchHandler(DownloadListener callback, Net.HttpRequest request) {
            this.callback = callback;
            this.request = request;
            // Decremented before each redirect is followed, so with 3 the first and second 302 are
            // resent and the third ends in onFailure.
            redirectsLeft = 3;
            Gdx.net.sendHttpRequest(request, this);
        }

        @Override
        public void failed(Throwable exception) {
            exception.printStackTrace();
            changeCount(-1);
            callback.onFailure();
        }

        @Override
        public void handleHttpResponse(Net.HttpResponse httpResponse) {
            InputStream inputStream = null;
            int code = httpResponse.j().a();
            try {
                if (code == 304) {
                    callback.onNotModified();
                    return;
                }
                if (code == 302) {
                    String url;
                    String refresh = httpResponse.getHeader("Refresh");
                    if (refresh == null) {
                        callback.onFailure();
                        return;
                    }
                    // Everything after the first url= in the Refresh header is appended to
                    // PlayScreen.baseUrl and passed to the request before the resend; a 302
                    // without url= fails.
                    int i = refresh.indexOf("url=");
                    if (i != -1) {
                        url = refresh.substring("url=".length() + i);
                        request.j(PlayScreen.baseUrl + url);
                        if (--redirectsLeft == 0) {
                            callback.onFailure();
                            return;
                        }
                        // The resend raises the counter again, balancing the decrement this
                        // response's finally block makes.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                changeCount(1);
                                Gdx.net.sendHttpRequest(request, FetchHandler.this);
                            }
                        });
                        return;
                    }
                    callback.onFailure();
                    return;
                }
                // Any code other than 200, 302 and 304 ends in onFailure, for example a 404.
                if (code != 200) {
                    Gdx.app.j("TipTap", "Error " + code + " while retrieving " + request.g());
                    callback.onFailure();
                    return;
                }
                inputStream = httpResponse.b();
                callback.onStream(inputStream);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure();
                return;
            } finally {
                // Runs after onStream returns or throws, and the counter is lowered on every path,
                // including the early returns above.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        callback.onFailure();
                    }
                }

                changeCount(-1);
            }
        }
    }
}
