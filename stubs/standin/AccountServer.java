// Stand-in for the publisher's account server (TalriraAccount's default https://accounts.example:3006/),
// which cannot be had: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps
// accounts, their logins (email, Facebook and Google tokens), per-application data slots, friends,
// friend requests and invite codes in memory, from the requests it gets. It answers the POSTs that
// TalriraAccount sends, in the one-line JSON shapes that TalriraAccount and AccountManager parse.
// Every request is signed: auth.keyhash = sha256(apiKey + time) names the application (see
// addApplication), and auth.hmac, when present, = sha256(apiKey + time + <application data JSON>).
// The activation code that register_email would mail is read with getActivationCode.
// Run on its own: java -cp <classes>:<android-all jar> standin.AccountServer PORT API_KEY APP_ID
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each POST under /api/ is read as JSON, answered by answer() while holding this server's monitor,
 * and sent back as one JSON line. A Failure sets its own HTTP status and any other exception
 * becomes 400, both as {"error": message}. answer() finds the application by hashing every
 * registered key with the request's time, checks the hmac, then handles the register, validate and
 * connect paths, which need no signed-in caller, before the remaining paths demand one. All
 * accounts, codes and applications live only in this instance's maps.
 */
public final class AccountServer implements HttpHandler {
    private static final int SLOTS = 4;

    private static final class Account {
        final String guid = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        String email;
        final Set<String> fbTokens = new LinkedHashSet<String>();
        final Set<String> googleTokens = new LinkedHashSet<String>();
        final Map<String, String> linkedIds = new HashMap<String, String>();
        final Map<String, String> bids = new HashMap<String, String>();
        /** appId -> "data_<n>" / "p_data_<n>" -> URL-encoded data as sent. */
        final Map<String, Map<String, String>> slots = new HashMap<String, Map<String, String>>();
        final Set<String> friends = new LinkedHashSet<String>();
        final Set<String> friendRequests = new LinkedHashSet<String>();
        long friendsUpdated = System.currentTimeMillis();
        String inviteCode;
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mApplications = new LinkedHashMap<String, String>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> mActivationCodes = new HashMap<String, String>();

    private AccountServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this);
        mServer.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    /** The address to give AccountManager as serverURL; it ends with "/". */
    public String getBaseAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Makes an application known: requests signed with apiKey are answered under appId. */
    public synchronized void addApplication(String apiKey, String appId) {
        mApplications.put(apiKey, appId);
    }

    /** The activation code mailed to the address by the last register_email, or null. */
    public synchronized String getActivationCode(String email) {
        return mActivationCodes.get(email);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = start(Integer.parseInt(args[0]));
        server.addApplication(args[1], args[2]);
        System.out.println("Account stand-in at " + server.getBaseAddress());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST only");
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                reply = answer(path, request).toString();
            }
        } catch (Failure f) {
            status = f.status;
            reply = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = (reply + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        JSONObject auth = request.getJSONObject("auth");
        String apiKey = application(auth);
        String appId = mApplications.get(apiKey);
        JSONObject data = request.optJSONObject(appId);
        if (auth.has("hmac") && (data == null || !auth.getString("hmac").equals(sha256(apiKey + auth.getString("time") + data))))
            throw new Failure(403, "bad hmac");

        if (path.equals("register_email")) {
            String email = auth.getString("email");
            if (email.indexOf('@') < 1) throw new Failure(400, "bad email");
            mActivationCodes.put(email, String.valueOf(100000 + mRandom.nextInt(900000)));
            return new JSONObject();
        }
        if (path.equals("validate_device")) {
            String email = auth.getString("email");
            String code = mActivationCodes.get(email);
            if (code == null || !code.equals(auth.getString("act_code"))) throw new Failure(403, "bad activation code");
            mActivationCodes.remove(email);
            Account account = byEmail(email);
            if (account == null) {
                account = create();
                account.email = email;
            }
            return login(appId, account);
        }
        if (path.equals("register_fb")) {
            String token = auth.getString("fbtoken");
            Account account = byFacebookToken(token);
            if (account == null) {
                account = create();
                account.fbTokens.add(token);
            }
            return login(appId, account);
        }
        if (path.equals("register_google")) {
            String token = auth.getString("id_token");
            Account account = byGoogleToken(token);
            if (account == null) {
                account = create();
                account.googleTokens.add(token);
            }
            return login(appId, account);
        }
        if (path.startsWith("connect_")) {
            // The account just signed in with (auth.global_guid) joins the target account that
            // the credentials name; the target's login data is returned.
            Account source = mAccounts.get(auth.getString("global_guid"));
            Account target = target(path, auth);
            if (source == null || target == null) throw new Failure(403, "unknown account");
            JSONObject from = request.getJSONObject("source");
            if (source != target) merge(source, target);
            target.linkedIds.put(from.getString("platform"), from.getString("id"));
            return login(appId, target);
        }

        Account caller = caller(auth);
        if (caller == null) throw new Failure(403, "not signed in");

        if (path.equals("update")) {
            Map<String, String> slots = slots(caller, appId);
            for (int i = 0; i < SLOTS; i++) {
                if (data.has("data_" + i)) slots.put("data_" + i, data.getString("data_" + i));
                if (data.has("p_data_" + i)) slots.put("p_data_" + i, data.getString("p_data_" + i));
            }
            return new JSONObject();
        }
        if (path.equals("fetch")) {
            return new JSONObject().put(appId, fetch(caller, appId, data));
        }
        if (path.equals("get_friends")) {
            return new JSONObject().put(appId, new JSONObject().put("friendsList", new JSONArray(caller.friends)));
        }
        if (path.equals("friends_updated")) {
            return new JSONObject().put(appId, new JSONObject().put("friends_updated", caller.friendsUpdated));
        }
        if (path.equals("get_friend_requests")) {
            return new JSONObject().put("friend_requests", new JSONArray(caller.friendRequests));
        }
        if (path.equals("add_friend")) {
            befriend(caller, other(caller, data.getString("friend_global_guid")));
            return new JSONObject();
        }
        if (path.equals("add_friend_request")) {
            Account other = other(caller, data.getString("friend_global_guid"));
            if (caller.friends.contains(other.guid)) throw new Failure(409, "already friends");
            other.friendRequests.add(caller.guid);
            return new JSONObject();
        }
        if (path.equals("accept_friend_request") || path.equals("decline_friend_request")) {
            String from = data.getString("friend_global_guid");
            if (!caller.friendRequests.remove(from)) throw new Failure(404, "no such request");
            if (path.startsWith("accept") && mAccounts.containsKey(from)) befriend(caller, mAccounts.get(from));
            return new JSONObject();
        }
        if (path.equals("get_inv_lnk")) {
            if (caller.inviteCode == null) caller.inviteCode = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
            return new JSONObject().put(appId, new JSONObject().put("invite_code", caller.inviteCode)
                    .put("invite_link", getBaseAddress() + "invite/" + caller.inviteCode));
        }
        if (path.equals("use_inv_lnk")) {
            String code = data.getString("invite_code");
            Account inviter = null;
            for (Account a : mAccounts.values()) if (code.equals(a.inviteCode)) inviter = a;
            if (inviter == null || inviter == caller) throw new Failure(404, "no such invite");
            befriend(caller, inviter);
            return new JSONObject().put(appId, new JSONObject().put("friend_global_guid", inviter.guid));
        }
        if (path.equals("refresh_fb_friends")) {
            // Facebook's friend graph is not reachable from here: known tokens are answered.
            return new JSONObject();
        }
        throw new Failure(404, "unknown request " + path);
    }

    private String application(JSONObject auth) throws Exception {
        String time = auth.getString("time");
        String keyhash = auth.getString("keyhash");
        for (String apiKey : mApplications.keySet()) if (sha256(apiKey + time).equals(keyhash)) return apiKey;
        throw new Failure(403, "unknown application");
    }

    private Account caller(JSONObject auth) throws Exception {
        String type = auth.getString("auth_type");
        if (type.equals("token")) {
            Account account = mAccounts.get(auth.optString("global_guid"));
            return account != null && account.token.equals(auth.optString("access_token")) ? account : null;
        }
        if (type.equals("fbtoken")) return byFacebookToken(auth.getString("fbtoken"));
        if (type.equals("googletokenid")) return byGoogleToken(auth.getString("id_token"));
        return null;
    }

    private Account target(String path, JSONObject auth) throws Exception {
        if (path.equals("connect_email")) {
            for (Account a : mAccounts.values())
                if (a.token.equals(auth.optString("access_token")) && auth.optString("email").equals(a.email)) return a;
            return null;
        }
        if (path.equals("connect_fb")) return byFacebookToken(auth.getString("fbtoken"));
        if (path.equals("connect_google")) return byGoogleToken(auth.getString("id_token"));
        return null;
    }

    private JSONObject fetch(Account caller, String appId, JSONObject data) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray privateSlots = data.optJSONArray("p_data");
        if (privateSlots != null) {
            for (int i = 0; i < privateSlots.length(); i++) {
                String key = "p_data_" + privateSlots.getInt(i);
                String value = slots(caller, appId).get(key);
                if (value != null) out.put(key, value);
            }
        }
        for (int slot = 0; slot < SLOTS; slot++) {
            JSONArray items = data.optJSONArray("data_" + slot);
            if (items == null) continue;
            String key = "data_" + slot;
            if (items.length() == 1 && caller.guid.equals(items.getJSONObject(0).optString("id"))) {
                // The caller's own slot comes back as the data string itself.
                String value = slots(caller, appId).get(key);
                if (value != null) out.put(key, value);
                continue;
            }
            // Other players' slots: one entry per requested player, in the order asked,
            // {"<guid>": data, "bid": bid}; an unknown player (or a wrong bid) gives an empty entry.
            JSONArray list = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Account player = mAccounts.get(item.optString("id"));
                JSONObject entry = new JSONObject();
                String bid = player == null ? null : bid(player, appId);
                if (player != null && (item.optString("bid").length() == 0 || item.optString("bid").equals(bid))) {
                    entry.put("bid", bid);
                    String value = slots(player, appId).get(key);
                    if (value != null) entry.put(player.guid, value);
                }
                list.put(entry);
            }
            out.put(key, list);
        }
        return out;
    }

    private Account other(Account caller, String guid) throws Failure {
        Account other = mAccounts.get(guid);
        if (other == null || other == caller) throw new Failure(404, "no such player");
        return other;
    }

    private void befriend(Account a, Account b) {
        a.friends.add(b.guid);
        b.friends.add(a.guid);
        a.friendRequests.remove(b.guid);
        b.friendRequests.remove(a.guid);
        a.friendsUpdated = b.friendsUpdated = System.currentTimeMillis();
    }

    private void merge(Account source, Account target) {
        if (target.email == null) target.email = source.email;
        target.fbTokens.addAll(source.fbTokens);
        target.googleTokens.addAll(source.googleTokens);
        for (String friend : source.friends) {
            Account f = mAccounts.get(friend);
            if (f != null && f != target) befriend(target, f);
            if (f != null) f.friends.remove(source.guid);
        }
        mAccounts.remove(source.guid);
    }

    private Account create() {
        Account account = new Account();
        mAccounts.put(account.guid, account);
        return account;
    }

    private JSONObject login(String appId, Account account) throws Exception {
        return new JSONObject().put(appId, new JSONObject().put("bid", bid(account, appId))
                .put("token", account.token).put("global_guid", account.guid));
    }

    private String bid(Account account, String appId) {
        String bid = account.bids.get(appId);
        if (bid == null) {
            bid = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
            account.bids.put(appId, bid);
        }
        return bid;
    }

    private Map<String, String> slots(Account account, String appId) {
        Map<String, String> slots = account.slots.get(appId);
        if (slots == null) {
            slots = new HashMap<String, String>();
            account.slots.put(appId, slots);
        }
        return slots;
    }

    private Account byEmail(String email) {
        for (Account a : mAccounts.values()) if (email.equals(a.email)) return a;
        return null;
    }

    private Account byFacebookToken(String token) {
        for (Account a : mAccounts.values()) if (a.fbTokens.contains(token)) return a;
        return null;
    }

    private Account byGoogleToken(String token) {
        for (Account a : mAccounts.values()) if (a.googleTokens.contains(token)) return a;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
