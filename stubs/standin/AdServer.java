// Stand-in for the publisher's ad server (AdManager's base address, "api/..."), which cannot be had:
// a small HTTP server on 127.0.0.1 that keeps its data in memory (the app's mediation order and
// provider limits, its settings, the promotions, the house-ad campaigns and their images) and
// answers the SDK's requests from it: api/startup_request (POST with JSON, or GET) with the
// one-line reply that JsonResponseHandler reads; the promotion counters api/incr_promo_impressions,
// api/incr_promo_clicks, api/increment_promotion_clicks, api/increment_ad_requests;
// api/campaigns; the images api/get_promotion_image and api/get_advert_image; api/ad_statistics.
// The SDK is pointed at it with AdManager.withBaseServerAddress(server.address()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdServer {
    /** The "application" object of the startup reply: banner_priority, interstitial_priority, video_priority, ... */
    public final JSONObject application = new JSONObject();
    /** The app's settings (name: value) sent in the startup reply. */
    public final JSONObject settings = new JSONObject();
    /** The promotions sent in the startup reply (keys as CrossPromotionCollection reads them). */
    public final JSONArray promotions = new JSONArray();
    /** The house-ad campaigns answered to api/campaigns (keys as Campaign reads them). */
    public final JSONArray campaigns = new JSONArray();
    /** Image bytes by image name. */
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private final List<JSONObject> mStartupRequests = new ArrayList<JSONObject>();
    private final List<JSONObject> mStatistics = new ArrayList<JSONObject>();
    private final Map<String, Integer> mCounters = new HashMap<String, Integer>();
    private final HttpServer mServer;

    /** Starts the server on a free port of 127.0.0.1. */
    public AdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base address to give AdManager.withBaseServerAddress. */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The "data" of each startup request received (for a GET, its query), oldest first. */
    public synchronized List<JSONObject> startupRequests() {
        return new ArrayList<JSONObject>(mStartupRequests);
    }

    /** The "data" of each api/ad_statistics post received, oldest first. */
    public synchronized List<JSONObject> statistics() {
        return new ArrayList<JSONObject>(mStatistics);
    }

    /** A counter's value: "impressions", "clicks" or "ad_requests" of a promotion or campaign guid. */
    public synchronized int count(String counter, String guid) {
        Integer n = mCounters.get(counter + "/" + guid);
        return n == null ? 0 : n;
    }

    private void increment(String counter, String guid) {
        mCounters.put(counter + "/" + guid, count(counter, guid) + 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        int status = 200;
        byte[] reply = new byte[0];
        try {
            JSONObject data = body.isEmpty() ? new JSONObject() : new JSONObject(body).optJSONObject("data");
            if (data == null) data = new JSONObject();
            synchronized (this) {
                switch (path) {
                    case "/api/startup_request":
                        mStartupRequests.add("POST".equals(exchange.getRequestMethod()) ? data : new JSONObject(query));
                        reply = (new JSONObject().put("application", application).put("promotions", promotions)
                                .put("settings", settings).toString() + "\n").getBytes("UTF-8");
                        break;
                    case "/api/incr_promo_impressions":
                        increment("impressions", data.optString("guid"));
                        break;
                    case "/api/incr_promo_clicks":
                        increment("clicks", data.optString("guid"));
                        break;
                    case "/api/increment_promotion_clicks":
                        increment("clicks", query.get("guid"));
                        break;
                    case "/api/increment_ad_requests":
                        increment("ad_requests", query.get("guid"));
                        break;
                    case "/api/campaigns":
                        reply = new JSONObject().put("campaigns", campaigns).toString().getBytes("UTF-8");
                        break;
                    case "/api/get_promotion_image":
                    case "/api/get_advert_image":
                        byte[] image = images.get(query.get(path.endsWith("promotion_image") ? "promotion_image" : "advert_image"));
                        if (image == null) status = 404;
                        else reply = image;
                        break;
                    case "/api/ad_statistics":
                        mStatistics.add(data);
                        break;
                    default:
                        status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
