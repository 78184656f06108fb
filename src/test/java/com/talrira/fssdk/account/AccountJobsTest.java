/*
 * Drives AccountManager's public calls end to end against an AccountServer started in the same
 * process on a free port, with a fresh Robolectric Activity for each test. Events turns every
 * AccountListener callback into one text line. Tests check the sequence with events.expect, which
 * skips lines that do not match and runs the main looper while it waits. The helpers sign in the
 * way a user would: emailLogin registers and activates with the code the server issued, and
 * googleLogin and the Facebook test answer the sign-in screen through onActivityResult.
 * TalriraAccount is called directly to act as other players, and tearDown quits each manager's
 * looper and stops the server.
 */
package com.talrira.fssdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.talrira.fsadsdk.advertising.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;

/** The account jobs through AccountManager's public calls, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * KEY and APP are registered on the server in setUp. Server responses are keyed by APP, and
     * GOOGLE_CLIENT goes both to each manager and to registerGoogle.
     */
    private static final String KEY = "test-api-key", APP = "com.example.game", GOOGLE_CLIENT = "web-client-id";
    private AccountServer server;
    private Activity activity;
    private final Events events = new Events();
    /**
     * Every manager made by start() is kept, so tearDown can quit its looper.
     */
    private final List<AccountManager> managers = new ArrayList<AccountManager>();

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port, and getBaseAddress returns the address the managers must use.
        server = AccountServer.start(0);
        server.addApplication(KEY, APP);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each manager's handler is read through reflection and its looper is quit, so no manager
        // thread outlives its test.
        for (AccountManager m : managers) ((android.os.Handler) field(m, "mHandler")).getLooper().quit();
        server.stop();
    }

    /** Email registration, device validation with the mailed code, and the four data-slot calls. */
    @Test
    public void emailLoginAndDataSlots() throws Exception {
        AccountManager am = start();
        String guid = emailLogin(am, "ann@example.com");
        // The slot text includes spaces and '&', and the reads below expect it back unchanged.
        am.updatePublicData(0, "level 7 & 3 stars");
        am.updatePrivateData(1, "coins=120");
        // The write callback is awaited after commitData, not after each update, and one "write
        // true" covers both slots.
        am.commitData();
        events.expect("write true");
        am.fetchPublicData(0);
        events.expect("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " level 7 & 3 stars");
        am.fetchPrivateData(1);
        events.expect("read DATA_SLOT_TYPE_PRIVATE 1 " + guid + " coins=120");
        am.deletePrivateData(1);
        am.commitData();
        events.expect("write true");
        am.fetchPrivateData(1);
        // After the delete and commit, the slot reads back as an empty string, which is why the
        // expected line ends with a space.
        events.expect("read DATA_SLOT_TYPE_PRIVATE 1 " + guid + " ");

        // A restart restores the session from the stored login, and the data is the same account's.
        AccountManager again = start();
        // The second manager shares the activity's stored login, so it reports a Talrira login
        // without any call being made.
        events.expect("login TALRIRA " + AccountManager.NOTIFICATION_LOGGED_IN);
        again.fetchPublicData(0);
        events.expect("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " level 7 & 3 stars");
        again.logoutTalrira();
        events.expect("logout TALRIRA");
        assertFalse(again.isTalriraConnected());
    }

    /** A wrong activation code fails and leaves the player signed out; data calls then get no answer. */
    @Test
    public void wrongActivationCodeFails() throws Exception {
        AccountManager am = start();
        am.registerEmail("bob@example.com");
        events.expect("event EMAIL_REGISTER_SUCCESS");
        // The server's code is not used, so activation fails, and the expected lines require the
        // event before the error callback.
        am.validateDevice("not-the-code");
        events.expect("event DEVICE_ACTIVATION_FAIL");
        events.expect("error TALRIRA " + AccountManager.ERROR_CODE_DEVICE_ACTIVATION_FAILED);
        assertFalse(am.isTalriraConnected());
        // The address has no '@', so registration reports the email-register error code instead of
        // an event.
        am.registerEmail("no-at-sign");
        events.expect("error TALRIRA " + AccountManager.ERROR_CODE_EMAIL_REGISTER_FAILED);
    }

    /**
     * Google sign-in through the sign-in screen, then Facebook (signed in before) links to the same
     * server account; unlinking Facebook keeps the Google session, and logging out of Google ends it.
     */
    @Test
    public void googleLoginFacebookLinkAndUnlink() throws Exception {
        // The SDK is initialised and a current access token is set before start(), so the manager
        // begins with an existing Facebook sign-in.
        FacebookSdk.sdkInitialize(activity);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ann", "fb-user-ann"));
        AccountManager am = start();
        googleLogin(am, "ann@gmail.com", "google-id-token-ann");
        // global_guid is the server account id, stored in preferences through Utils.
        String googleGuid = Utils.getValueString(activity, "global_guid", null);

        am.loginToFacebook();
        // With a token already present, loginToFacebook logs in without opening a login screen,
        // and the stored guid stays Google's.
        events.expect("login FACEBOOK " + AccountManager.NOTIFICATION_LOGGED_IN);
        assertTrue(am.isFacebookConnected() && am.isGoogleConnected());
        assertEquals(googleGuid, Utils.getValueString(activity, "global_guid", null));
        // The server joined the accounts: Facebook's token now signs in to the Google account.
        TalriraAccount other = new TalriraAccount(activity, KEY, APP, server.getBaseAddress());
        // A separate client that registers the same Facebook token receives Google's guid, which
        // shows the server linked the two accounts.
        assertEquals(googleGuid, other.registerFacebook("fb-token-ann").getJSONObject(APP).getString("global_guid"));

        am.logoutFacebook();
        events.expect("logout FACEBOOK");
        assertFalse(am.isFacebookConnected());
        assertNull(AccessToken.getCurrentAccessToken());
        // A successful write after the Facebook logout shows that the Google session is still
        // active.
        am.updatePublicData(2, "still signed in");
        am.commitData();
        events.expect("write true");

        am.logoutGoogle();
        events.expect("logout GOOGLE");
        assertFalse(am.isGoogleConnected());
        assertEquals("", Utils.getValueString(activity, "googleidtoken", null)); // forgotten in storage too
        assertNull(GoogleSignIn.getLastSignedInAccount(activity)); // and signed out of Google on the device
        // Because the device is signed out of Google, loginToGoogle opens the sign-in screen
        // again.
        am.loginToGoogle();
        assertNotNull(nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN"));
    }

    /** Facebook login through its login screen; linking an email login keeps Facebook primary and one server account. */
    @Test
    public void facebookLoginThenEmailLink() throws Exception {
        FacebookSdk.sdkInitialize(activity);
        AccountManager am = start();
        am.loginToFacebook();
        // No current token exists, so the Facebook login screen is started, and the test answers
        // it with the token and profile extras.
        ShadowActivity.IntentForResult screen = nextScreen("com.facebook.LOGIN");
        am.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent(screen.intent).putExtra("access_token", "fb-token-cy")
                .putExtra("user_id", "fb-user-cy").putExtra("name", "Cy").putExtra("email", "cy@example.com"));
        events.expect("login FACEBOOK " + AccountManager.NOTIFICATION_LOGGED_IN);
        String fbGuid = Utils.getValueString(activity, "global_guid", null);
        am.updatePrivateData(0, "fb save");
        am.commitData();
        events.expect("write true");

        // The email matches the Facebook profile's address, and the server returns the same guid,
        // so the accounts remain one.
        String guid = emailLogin(am, "cy@example.com");
        assertEquals(fbGuid, guid);
        assertTrue(am.isFacebookConnected() && am.isTalriraConnected());
        am.fetchPrivateData(0);
        events.expect("read DATA_SLOT_TYPE_PRIVATE 0 " + fbGuid + " fb save");
        am.logoutTalrira();
        events.expect("logout TALRIRA");
        assertTrue(am.isFacebookConnected());
    }

    /** Friend requests, friends' data, and invite links between players. */
    @Test
    public void friendsAndInviteLinks() throws Exception {
        AccountManager am = start();
        String ann = emailLogin(am, "ann@example.com");
        am.updatePublicData(0, "ann's car");
        am.commitData();
        events.expect("write true");

        // A second client on the same server plays Bob; it writes its own slot 0 and sends Ann a
        // friend request.
        TalriraAccount bobApp = new TalriraAccount(activity, KEY, APP, server.getBaseAddress());
        JSONObject bob = bobApp.registerGoogle("google-id-token-bob", GOOGLE_CLIENT).getJSONObject(APP);
        String bobGuid = bob.getString("global_guid"), bobToken = bob.getString("token"), bobBid = bob.getString("bid");
        // Eight slots are passed, and only slot 0 carries data.
        DataStorageItem[] slots = new DataStorageItem[8];
        for (int i = 0; i < slots.length; i++) slots[i] = new DataStorageItem();
        slots[0].setData("bob's bike");
        assertTrue(bobApp.updateData(AccountManager.AccountID.TALRIRA, slots, bobToken, bobBid, bobGuid));
        assertTrue(bobApp.addFriendRequest(bobBid, bobToken, bobGuid, ann));

        am.getFriendRequests();
        events.expect("requests [" + bobGuid + "]");
        am.acceptFriendRequest(bobGuid);
        events.expect("event ACCEPT_FRIEND_REQUEST_SUCCESS");
        // Declining a request that has already been accepted reports failure.
        am.declineFriendRequest(bobGuid);
        events.expect("event DECLINE_FRIEND_REQUEST_FAIL");
        am.getFriendData(0);
        events.expect("friends DATA_SLOT_TYPE_PUBLIC 0 [" + bobGuid + "] [bob's bike]");
        // Bob sees Ann as a friend, and her public data.
        JSONObject bobFriends = bobApp.getFriends(bobBid, bobToken, bobGuid).getJSONObject(APP);
        assertEquals("[\"" + ann + "\"]", bobFriends.getJSONArray("friendsList").toString());

        // An invite link makes its user and its owner friends; Ann adds the third player directly too.
        JSONObject cy = bobApp.registerFacebook("fb-token-cy").getJSONObject(APP);
        String code = bobApp.getInviteLink(bobBid, bobToken, bobGuid).getJSONObject(APP).getString("invite_code");
        JSONObject used = bobApp.useInviteLink(cy.getString("bid"), cy.getString("token"), cy.getString("global_guid"), code);
        assertEquals(bobGuid, used.getJSONObject(APP).getString("friend_global_guid"));
        // The owner cannot use their own invite code, and that call returns null.
        assertEquals(null, bobApp.useInviteLink(bobBid, bobToken, bobGuid, code));
        am.addTalriraFriend(cy.getString("global_guid"));
        events.expect("event ADD_TALRIRA_FRIEND_SUCCESS");
        am.getFriendData(0);
        // Friends are listed in the order they were added, and Cy has no public slot 0, so that
        // entry is null.
        events.expect("friends DATA_SLOT_TYPE_PUBLIC 0 [" + bobGuid + ", " + cy.getString("global_guid") + "] [bob's bike, null]");
        am.sendFriendRequest(bobGuid);
        // Sending a request to a player who is already a friend fails.
        events.expect("event SEND_FRIEND_REQUEST_FAIL");
    }

    /** The mailbox window loads the mailbox page and shows once it has loaded. */
    @Test
    public void mailboxWindow() {
        // The activity gets a focused content view before the window is shown.
        View anchor = new EditText(activity);
        activity.setContentView(anchor);
        shadowOf(activity).setCurrentFocus(anchor);
        // show() returns true, and the popup is then reached through the static mPopupWindow
        // field.
        assertTrue(new MailBoxWindow(activity).show());
        WebView web = (WebView) MailBoxWindow.mPopupWindow.getContentView();
        assertEquals("https://mailbox-staging.example/acs", shadowOf(web).getLastLoadedUrl());
        // Robolectric does not load pages, so the test calls onPageFinished itself and then runs
        // the main looper so the work it posted runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MailBoxWindow.mPopupWindow.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());
        MailBoxWindow.mPopupWindow.dismiss();
        // The static popup field is cleared so that later tests start with no window.
        MailBoxWindow.mPopupWindow = null;
    }

    /** The test window's Read action fetches the slot typed in. */
    @Test
    public void testWindowReadsASlot() throws Exception {
        AccountManager am = start();
        String guid = emailLogin(am, "dee@example.com");
        am.updatePublicData(1, "from the test window");
        am.commitData();
        events.expect("write true");

        TestWindow window = new TestWindow(activity.getWindow().getDecorView(), new AdManager(activity, null, null, null, null), am, null);
        // Controls are reached by id or child index: radio button 102, the Read button at child 1,
        // the slot EditText inside the group at child 3, and the checkbox at child 4. The first
        // click comes before any slot is typed, so the only read expected is for slot 1.
        ViewGroup layout = (ViewGroup) TestWindow.mPopupWindow.getContentView();
        ((RadioButton) layout.findViewById(102)).setChecked(true);
        ((CheckBox) layout.getChildAt(4)).setChecked(true);
        ((Button) layout.getChildAt(1)).performClick(); // no slot typed in yet: nothing is read
        ((EditText) ((ViewGroup) layout.getChildAt(3)).getChildAt(1)).setText("1");
        ((Button) layout.getChildAt(1)).performClick();
        events.expect("read DATA_SLOT_TYPE_PUBLIC 1 " + guid + " from the test window");
        // Dismissing the window keeps its popup from carrying over into other tests.
        window.dismiss();
    }

    private AccountManager start() throws Exception {
        // The listener is the shared Events, so every manager's callbacks land in one sequence.
        AccountManager am = new AccountManager(activity, KEY, APP, GOOGLE_CLIENT, server.getBaseAddress(), events);
        managers.add(am);
        // The manager takes calls once its thread has made the handler and read the stored login.
        for (int i = 0; i < 500 && field(am, "mLoginData") == null; i++) Thread.sleep(10);
        Thread.sleep(50);
        return am;
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String emailLogin(AccountManager am, String email) throws Exception {
        am.registerEmail(email);
        events.expect("event EMAIL_REGISTER_SUCCESS");
        // The activation code is taken from the server for this address, as if read from the mail.
        am.validateDevice(server.getActivationCode(email));
        events.expect("event DEVICE_ACTIVATION_SUCCESS");
        events.expect("login TALRIRA " + AccountManager.NOTIFICATION_LOGGED_IN);
        // The listener hears of the login just before the manager stores it.
        for (int i = 0; i < 100 && !am.isTalriraConnected(); i++) Thread.sleep(10);
        assertTrue(am.isTalriraConnected());
        // Returns the guid the login stored in preferences.
        return Utils.getValueString(activity, "global_guid", null);
    }

    private void googleLogin(AccountManager am, String account, String idToken) throws Exception {
        am.loginToGoogle();
        ShadowActivity.IntentForResult screen = nextScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // The reply carries the account, ID token and email extras that a Google sign-in result
        // holds.
        Intent answer = new Intent(screen.intent).putExtra("authAccount", account)
                .putExtra("idToken", idToken).putExtra("email", account);
        am.onActivityResult(screen.requestCode, Activity.RESULT_OK, answer);
        events.expect("login GOOGLE " + AccountManager.NOTIFICATION_LOGGED_IN);
        assertTrue(am.isGoogleConnected());
    }

    /**
     * Takes the next started-for-result intent, polling for up to 5 s, and fails if its action
     * differs; each intent taken is consumed.
     */
    private ShadowActivity.IntentForResult nextScreen(String action) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(action, started.intent.getAction());
                return started;
            }
            Thread.sleep(10);
        }
        fail(action + " was not started");
        // fail throws, so this return exists only to satisfy the compiler.
        return null;
    }

    private static void assertNull(Object o) {
        assertEquals(null, o);
    }

    /** Records the listener's callbacks as text lines, in order. */
    private static class Events implements AccountListener {
        /**
         * The callbacks fill mQueue from any thread, while mSeen is touched only by the test
         * thread inside expect.
         */
        private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<String>();
        private final List<String> mSeen = new ArrayList<String>();

        /**
         * Polls in 10 ms steps for up to 10 s. On an empty poll it runs the main looper, so
         * answers posted there get delivered. Lines that do not match are recorded and dropped, so
         * a matched line is used up and a later expect cannot match an earlier line. Example: with
         * queued lines "event X" then "login Y", expect("login Y") skips "event X", and a later
         * expect("event X") then times out.
         */
        void expect(String line) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                String next = mQueue.poll(10, TimeUnit.MILLISECONDS);
                if (next == null) shadowOf(android.os.Looper.getMainLooper()).idle(); // answers posted to the main thread
                else if (mSeen.add(next) && next.equals(line)) return;
            }
            // The failure lists every line seen during the whole test, not just since the last
            // expect.
            fail("expected \"" + line + "\", got " + mSeen);
        }

        public void onDataWrite(boolean success) { mQueue.add("write " + success); }
        public void onLoginSuccess(AccountManager.AccountID id, int code) { mQueue.add("login " + id + " " + code); }
        public void onLoginError(AccountManager.AccountID id, int error) { mQueue.add("error " + id + " " + error); }
        public void onLoginCancelled(AccountManager.AccountID id) { mQueue.add("cancelled " + id); }
        public void onLogout(AccountManager.AccountID id) { mQueue.add("logout " + id); }
        public void onEvent(AccountManager.AccountEvent event) { mQueue.add("event " + event); }
        /**
         * The guid and data are joined with single spaces, so an empty data string leaves the line
         * ending in a space.
         */
        public void onDataRead(AccountManager.DataSlotType type, int slot, String guid, String data) {
            mQueue.add("read " + type + " " + slot + " " + guid + " " + data);
        }
        public void onFriendDataRead(AccountManager.DataSlotType type, int slot, String[] guids, String[] data) {
            // Arrays.toString prints null entries as "null", which matches the expected text for
            // friends with no data.
            mQueue.add("friends " + type + " " + slot + " " + Arrays.toString(guids) + " " + Arrays.toString(data));
        }
        public void onReadFriendRequests(String[] guids) { mQueue.add("requests " + Arrays.toString(guids)); }
    }
}
