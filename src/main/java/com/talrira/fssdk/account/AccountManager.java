package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * Helper class to manage user accounts.
 **/
public class AccountManager {
    private static final String TAG = AccountManager.class.getSimpleName();
    /**
     * Static and shared by all instances; it is toggled by enableLogging and disableLogging.
     */
    private static boolean mLoggingEnabled = true;
    private AccountManagerState mAccountManagerState = AccountManagerState.NOT_INITIALIZED;
    private static final int MSG_TYPE_INITIALIZE_SDK = 1;
    private static final int MSG_TYPE_LOGIN_FACEBOOK = 2;
    private static final int MSG_TYPE_LOGIN_TALRIRA = 3;
    /**
     * The public ids are those that can be posted to this handler from outside the class; the
     * private ids are only posted by AccountManager itself.
     */
    public static final int MSG_TYPE_LOGIN_FACEBOOK_SUCCESS = 4;
    private static final int MSG_TYPE_LOGIN_TALRIRA_SUCCESS = 5;
    public static final int MSG_TYPE_LOGIN_FACEBOOK_FAIL = 6;
    private static final int MSG_TYPE_LOGIN_TALRIRA_FAIL = 7;
    private static final int MSG_TYPE_NETWORK_ON = 8;
    private static final int MSG_TYPE_NETWORK_OFF = 9;
    private static final int MSG_TYPE_LOG_OFF = 10;
    public static final int MSG_TYPE_FACEBOOK_ACCESS_TOKEN_CHANGED = 11;
    private static final int MSG_TYPE_LOGIN_GOOGLE = 12;
    public static final int MSG_TYPE_LOGIN_GOOGLE_SUCCESS = 13;
    public static final int MSG_TYPE_LOGIN_GOOGLE_FAILED = 14;
    private static final int MSG_TYPE_LOG_OFF_FACEBOOK = 15;
    private static final int MSG_TYPE_LOG_OFF_TALRIRA = 16;
    private static final int MSG_TYPE_LOG_OFF_GOOGLE = 17;
    /**
     * Internal request message id to update data. message content: data array containing the data to transfer.
     */
    private static final int MSG_TYPE_UPDATE_DATA = 100;
    /**
     * Internal request message id to register email. message content data type: String (email).
     */
    private static final int MSG_TYPE_REGISTER_EMAIL = 101;
    /**
     * Internal request message id to validate device. message content data type: String (device identifier).
     */
    private static final int MSG_TYPE_VALIDATE_DEVICE = 102;
    /**
     * message sent internally to get public data. message content data type: Integer (number of slot).
     */
    private static final int MSG_TYPE_GET_PUBLIC_DATA = 103;
    /**
     * message sent internally to get private data. message content data type: Integer (number of slot).
     */
    private static final int MSG_TYPE_GET_PRIVATE_DATA = 104;
    /**
     * message sent internally to add talrira friend. message content data type: String, GUID.
     */
    private static final int MSG_TYPE_ADD_TALRIRA_FRIEND = 105;
    /**
     * message sent internally to get data from friends. message content data type: Integer, number of slot.
     */
    private static final int MSG_TYPE_GET_FRIEND_DATA = 106;
    /**
     * message sent internally to remove talrira friend. message content data type: String, GUID.
     */
    private static final int MSG_TYPE_REMOVE_TALRIRA_FRIEND = 107;
    /**
     * message sent internally to create facebook account.
     */
    private static final int MSG_TYPE_CREATE_FACEBOOK_ACCOUNT = 108;
    /**
     * message to refresh the facebook friends on the server.
     */
    public static final int MSG_TYPE_REFRESH_FACEBOOK_FRIENDS = 109;
    /**
     * message sent internally to add friend request. message content data type: String, GUID.
     */
    private static final int MSG_TYPE_ADD_FRIEND_REQUEST = 110;
    /**
     * message sent internally to accept friend request. message content data type: String, GUID.
     */
    private static final int MSG_TYPE_ACCEPT_FRIEND_REQUEST = 111;
    /**
     * message sent internally to decline friend request. message content data type: String, GUID.
     */
    private static final int MSG_TYPE_DECLINE_FRIEND_REQUEST = 112;
    /**
     * message sent internally to get the list of friend requests.
     */
    private static final int MSG_TYPE_GET_FRIEND_REQUESTS = 113;
    /**
     * message sent internally to refresh the friends from facebook.
     */
    private static final int MSG_TYPE_REFRESH_FACEBOOK_FRIENDS_REQUEST = 114;
    /**
     * Maximum size in bytes of a data string stored in a slot.
     */
    private static final int MAXIMUM_DATA_STRING_SIZE = 64000;
    /**
     * Largest number of friends sent in one fetchPublicDataByList request.
     */
    private static final int MAXIMUM_FETCH_SIZE = 16;
    public static final int NOTIFICATION_EMAIL_REGISTER_SUCCESS = 100;
    public static final int NOTIFICATION_DEVICE_ACTIVATION_SUCCESS = 101;
    public static final int NOTIFICATION_LOGGED_IN = 103;
    public static final int ERROR_CODE_EMAIL_REGISTER_FAILED = 1;
    public static final int ERROR_CODE_DEVICE_ACTIVATION_FAILED = 2;
    public static final int ERROR_CODE_UNKNOWN = 3;
    /**
     * Size of each half of mDataStorage. The update and delete methods only accept slots below 3.
     */
    public static final int DATA_STORAGE_ITEMS = 4;
    private AccountListener mAccountListener;
    private AccountListener mInternalAccountListener = new LoggingAccountListener(this);
    private Activity mActivity;
    private TalriraAccount mTalriraAccount;
    private FacebookAccount mFacebookAccount;
    private GoogleAccount mGoogleAccount;
    /**
     * Calls to AccountManager are forwarded to this event loop and processed on a separate thread.
     */
    private Handler mHandler;
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);
    private AccountManagerThread mAccountManagerThread;
    private String mAccountID;
    private String mApiKey;

    private String mGoogleClientID;
    private String mServerAddress;
    private LoginData mLoginData;
    /**
     * the data storage contains enough data storage items to store public and private data. Public data uses the
     * indexes starting at 0, private data the indexes starting at DATA_STORAGE_ITEMS.
     */
    private DataStorageItem[] mDataStorage = new DataStorageItem[DATA_STORAGE_ITEMS * 2];

    /**
     * Instantiates a new AccountManager.
     *
     * @param activity     activity running this account manager
     * @param apiKey       the SDK api key
     * @param accountID    ID of account
     * @param googleID     OAuth2 web client id
     * @param serverURL    server URL of Talrira server
     * @param accountData  the account listener, used for event callbacks
     */
    public AccountManager(Activity activity, String apiKey, String accountID, String googleID, String serverURL, AccountListener accountData) {

        for (int x = 0; x < mDataStorage.length; x++) {
            mDataStorage[x] = new DataStorageItem();
        }
        mActivity = activity;
        mAccountListener = accountData;
        mAccountID = accountID;
        mApiKey = apiKey;
        mGoogleClientID = googleID;
        mServerAddress = serverURL;
        // The thread is started from the constructor, which waits until run() has created
        // mHandler and queued the init message.
        mAccountManagerThread = new AccountManagerThread(this);

        mAccountManagerThread.start();
        try {
            mHandlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private AccountManagerState getAccountManagerState() {
        return mAccountManagerState;
    }

    /**
     * Logs into Facebook.
     */
    public void loginToFacebook() {
        // Returns at once; the login starts later on the account thread and its result arrives
        // through the listener.
        mHandler.sendEmptyMessage(MSG_TYPE_LOGIN_FACEBOOK);
    }

    /**
     * Logs into Google.
     */
    public void loginToGoogle() {
        mHandler.sendEmptyMessage(MSG_TYPE_LOGIN_GOOGLE);
    }

    /**
     * Sets public data.
     *
     * @param slotType the slot index
     * @param data     the data to upload
     */
    public void updatePublicData(int slotType, String data) {


        if (data == null) {
            log("updatePublicData :: data is null");
            return;
        }


        // The limit counts encoded bytes, not characters. 32,001 characters that take two bytes
        // each come to 64,002 bytes and are rejected, while 64,000 one-byte characters pass.
        if (data.getBytes().length > MAXIMUM_DATA_STRING_SIZE) {
            log("updatePublicData :: maximum data length exceeded");
            return;
        } else if (slotType < 0 || slotType >= 3) {
            log("updatePublicData :: incorrect slot ID " + slotType);

            return;
        }

        // Only the local copy changes; nothing reaches the server until commitData() is called.
        mDataStorage[slotType].setData(data);
    }

    /**
     * Sets private data.
     *
     * @param slotType the slot index
     * @param data     the data
     */
    public void updatePrivateData(int slotType, String data) {

        if (data == null) {
            log("updatePrivateData :: data is null");
            return;
        }
        if (data.getBytes().length > MAXIMUM_DATA_STRING_SIZE) {
            log("updatePrivateData :: maximum data length exceeded");
            return;
        } else if (slotType < 0 || slotType >= 3) {
            log("updatePrivateData :: incorrect slot ID " + slotType);
            return;
        }

        // Private slots live in the upper half of mDataStorage: private slot 1 maps to index 4 + 1
        // = 5.
        mDataStorage[slotType + DATA_STORAGE_ITEMS].setData(data);
    }

    /**
     * Deletes public data.
     *
     * @param slot Slot index
     */
    public void deletePublicData(int slot) {
        if (slot < 0 || slot >= 3) {
            log("incorrect slot ID " + slot);
            return;
        }
        // A deleted slot holds an empty string, not null, and is uploaded that way on the next
        // commitData().
        mDataStorage[slot].setData("");
    }

    /**
     * Deletes private data.
     *
     * @param slot Slot index
     */
    public void deletePrivateData(int slot) {
        if (slot < 0 || slot >= 3) {
            log("incorrect slot ID " + slot);
            return;
        }
        mDataStorage[DATA_STORAGE_ITEMS + slot].setData("");
    }

    /**
     * Updates the data for the current user. The result of this operation is returned by the
     * onDataWrite() method of the {@link com.talrira.fssdk.account.AccountListener} passed in the constructor of the
     * {@link com.talrira.fssdk.account.AccountManager}.
     */
    public void commitData() {
        Message msg = new Message();
        msg.what = MSG_TYPE_UPDATE_DATA;
        // Array clone is shallow. The queued message gets its own array, but it holds the same
        // DataStorageItem objects that later update calls modify.
        msg.obj = mDataStorage.clone();
        // The write result comes later through onDataWrite, and only if the manager is in
        // LOGGED_IN when the message is handled.
        mHandler.sendMessage(msg);
    }

    /**
     * Register a users email address.
     *
     * @param email the user email address
     */
    public void registerEmail(String email) {
        Message msg = new Message();
        msg.what = MSG_TYPE_REGISTER_EMAIL;
        msg.obj = email;
        mHandler.sendMessage(msg);
    }

    /**
     * Validates the current device.
     *
     * @param deviceIdentifier the device id to be validated.
     */
    public void validateDevice(String deviceIdentifier) {
        Message msg = new Message();
        msg.what = MSG_TYPE_VALIDATE_DEVICE;
        msg.obj = deviceIdentifier;
        mHandler.sendMessage(msg);
    }

    /**
     * Fetches public data that is attached to the current user account. The request is processed on the
     * AccountManager.AccountManagerThread thread.
     *
     * @param slot the slot to fetch
     */
    public void fetchPublicData(int slot) {
        Message msg = new Message();
        msg.what = MSG_TYPE_GET_PUBLIC_DATA;
        // The slot is boxed because Message.obj holds an Object; the handler unboxes it back to an
        // int.
        msg.obj = new Integer(slot);
        mHandler.sendMessage(msg);
    }

    /**
     * Fetches private data that is attached to the current user account. The data is transferred to the
     * AccountManager.AccountManagerThread thread that fetches the user data. When finished, the onDataRead() method of
     * the AccountListener passed in the AccountManager constructor is called to return the data.
     *
     * @param slot the slot to fetch
     */
    public void fetchPrivateData(int slot) {
        Message msg = new Message();
        msg.what = MSG_TYPE_GET_PRIVATE_DATA;
        msg.obj = new Integer(slot);
        mHandler.sendMessage(msg);
    }

    /**
     * Logs out the currently logged in Talrira user. This triggers the onLogout() call of the AccountListener passed
     * in the constructor.
     */
    public void logoutTalrira() {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOG_OFF_TALRIRA;
        mHandler.sendMessage(msg);
    }

    /**
     * Logs out the currently logged in Facebook user. This triggers the onLogout() call of the AccountListener passed
     * in the constructor.
     */
    public void logoutFacebook() {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOG_OFF_FACEBOOK;
        mHandler.sendMessage(msg);
    }

    /**
     * Logs out the currently logged in google user. This triggers the onLogout() call of the AccountListener passed in
     * the constructor.
     */
    public void logoutGoogle() {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOG_OFF_GOOGLE;
        mHandler.sendMessage(msg);
    }

    /**
     * Adds a friend to the current users Talrira friends.
     *
     * @param guid the GUID of the user that should be added as friend.
     */
    public void addTalriraFriend(String guid) {

        Message msg = new Message();
        msg.what = MSG_TYPE_ADD_TALRIRA_FRIEND;
        msg.obj = guid;
        mHandler.sendMessage(msg);
    }

    /**
     * Removes a friend from the current users Talrira friends.
     *
     * @param guid the GUID of the friend to be removed.
     */
    public void removeTalriraFriend(String guid) {
        Message msg = new Message();
        msg.what = MSG_TYPE_REMOVE_TALRIRA_FRIEND;
        msg.obj = guid;
        mHandler.sendMessage(msg);
    }

    /**
     * Gets the friends' data in the slot mentioned in the parameters.
     *
     * @param slot the slot to fetch
     */
    public void getFriendData(int slot) {
        Message msg = new Message();
        msg.what = MSG_TYPE_GET_FRIEND_DATA;
        msg.obj = new Integer(slot);
        mHandler.sendMessage(msg);
    }

    /**
     * Sends a friend request.
     *
     * @param guid the GUID of the user for which the request is sent.
     */
    public void sendFriendRequest(String guid) {
        Message msg = new Message();
        msg.what = MSG_TYPE_ADD_FRIEND_REQUEST;
        msg.obj = guid;
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts a friend request.
     *
     * @param guid the GUID of the user of which the reques is accepted.
     */
    public void acceptFriendRequest(String guid) {
        Message msg = new Message();
        msg.what = MSG_TYPE_ACCEPT_FRIEND_REQUEST;
        msg.obj = guid;
        mHandler.sendMessage(msg);
    }

    /**
     * Declines a friend request.
     *
     * @param guid the GUID of the user of which the reques is declined.
     */
    public void declineFriendRequest(String guid) {
        Message msg = new Message();
        msg.what = MSG_TYPE_DECLINE_FRIEND_REQUEST;
        msg.obj = guid;
        mHandler.sendMessage(msg);
    }

    /**
     * Gets the list of current friend requests.
     */
    public void getFriendRequests() {
        Message msg = new Message();
        msg.what = MSG_TYPE_GET_FRIEND_REQUESTS;
        mHandler.sendMessage(msg);
    }

    /**
     * Refresh the Facebook friends list.
     */
    public void refreshFacebookFriends() {
        log("Sending FACEBOOK_FRIENDS_REQUEST");
        mHandler.sendEmptyMessage(MSG_TYPE_REFRESH_FACEBOOK_FRIENDS_REQUEST);
    }

    /**
     * Returns the talrira connction state.
     *
     * @return true if talrira is connected
     */
    public boolean isTalriraConnected() {
        // Reads the stored flag; it is false until initialization has created mLoginData on the
        // account thread.
        if (mLoginData != null) {
            return mLoginData.getLoggedInTalrira();
        } else {
            return false;
        }
    }

    /**
     * Returns the facebook connction state.
     *
     * @return true if facebook is connected
     */
    public boolean isFacebookConnected() {
        if (mLoginData != null) {
            return mLoginData.getLoggedInFacebook();
        } else {
            return false;
        }
    }

    /**
     * Returns the google connction state.
     *
     * @return true if google is connected
     */
    public boolean isGoogleConnected() {
        if (mLoginData != null) {
            return mLoginData.getLoggedInGoogle();
        }
        return false;
    }

    /**
     * Passes an activity result on to the social account classes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both account objects receive every result. Before initialization has run, both are null
        // and the result is dropped.
        if (mFacebookAccount != null) {
            mFacebookAccount.onActivityResult(requestCode, resultCode, data);
        }
        if (mGoogleAccount != null) {
            mGoogleAccount.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void log(String message) {
        // The flag is static, so enabling or disabling logging affects every AccountManager
        // instance.
        if (mLoggingEnabled) {
            Log.d("AccountManager", message);
        }
    }

    public static void enableLogging() {
        mLoggingEnabled = true;
    }

    public static void disableLogging() {
        mLoggingEnabled = false;
    }

    /**
     * Saves the login data from a login response.
     *
     * @param loginResult the json object as received from a server method.
     */
    private void saveLoginData(JSONObject loginResult) {
        try {
            if (loginResult == null) {
                log("ERROR: saveLoginData :: object null, cannot save");
                return;
            }
            // The login fields sit under the application ID key. A missing key throws, and the
            // exception is swallowed, so bid, token and global GUID keep their previous values.
            JSONObject data = loginResult.getJSONObject(mTalriraAccount.getApplicationID());
            if (data == null) {
                log("ERROR: saveLoginData :: data null, cannot save");
                return;
            }

            mLoginData.setBid(data.getString("bid"));
            mLoginData.setToken(data.getString("token"));
            mLoginData.setGlobalGuid(data.getString("global_guid"));

        } catch (Exception e) {
        }
    }

    /**
     * Clears the login data for a particular account ID.
     *
     * @param accountID account ID: facebook, talrira or google.
     */
    private void clearLoginData(AccountID accountID) {

        // All three account types go to the same LoginData call; an unknown id clears nothing.
        log("Clearing login data " + accountID);

        if (accountID == AccountID.TALRIRA) {
            mLoginData.clearLoginData(accountID);
        } else if (accountID == AccountID.FACEBOOK) {
            mLoginData.clearLoginData(accountID);
        } else if (accountID == AccountID.GOOGLE) {
            mLoginData.clearLoginData(accountID);
        }
    }

    /**
     * Stores the BID belonging to a GUID.
     *
     * @param guid     the GUID, used as the key.
     * @param facebook the BID to store.
     */
    private void saveBidByGuid(String guid, String facebook) {
        // The BID is stored with the GUID itself as its key.
        Utils.setValue(mActivity, guid, facebook);
    }

    /**
     * Loads the BID stored for a specific GUID.
     *
     * @param guid the talrira ID of the user.
     * @return the stored BID, an empty string if none is stored.
     */
    private String loadBidByGuid(String guid) {
        // Returns an empty string, never null, when nothing is stored for the GUID.
        return Utils.getValueString(mActivity, guid, "");
    }

    /**
     * Loads the BIDs stored for a set of GUIDs. If no BID is stored, an empty string is
     * returned for the corresponding ID in the output array.
     *
     * @param guids array of GUIDs of which the BIDs are returned.
     * @return array of BIDs for the provided GUIDs.
     */
    private String[] getBidListByGuids(String[] guids) {
        // The output has the same length and order as the input, so index x of the result belongs
        // to guids[x].
        String[] result = new String[guids.length];

        for (int x = 0; x < guids.length; x++) {
            result[x] = Utils.getValueString(mActivity, guids[x], "");
        }
        return result;
    }

    /**
     * Thread that runs the message loop handling the account requests.
     */
    public class AccountManagerThread extends Thread {

        private AccountManager mAccountManager;

        /**
         * Instantiates a new AccountManagerThread.
         *
         * @param accountManager the account manager
         */
        public AccountManagerThread(AccountManager accountManager) {
            mAccountManager = accountManager;

            getAccountManagerState();
        }

        /**
         * Handles the thread message loop. Must be started after the thread has been instantiated.
         */
        public void run() {

            Looper.prepare();

            // The handler is bound to this thread's Looper, so every request is processed here and
            // never on the caller's thread. The constructor returns only after this line runs.
            mHandler = new AccountMessageHandler(this);
            // Queued as the first message, so initialization runs before any request the caller
            // posts afterwards.
            mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
            mHandlerReady.countDown();

            Looper.loop();
        }

        /**
         * Gets the current state of the AccountManagerThread state machine.
         */
        public AccountManagerState getAccountManagerState() {
            return mAccountManagerState;
        }

        /**
         * Sets the state of the AccountManagerThread state machine.
         *
         * @param accountManagerState the new state
         */
        public void setAccountManagerState(AccountManagerState accountManagerState) {
            log("State change: " + mAccountManagerState + " -> " + accountManagerState);
            mAccountManagerState = accountManagerState;
        }


        /**
         * Logs in with facebook credentials.
         */
        public void doFacebookLogin() {
            if (mFacebookAccount != null) {
                mFacebookAccount.logIn();
            }
        }

        /**
         * Logs in with google credentials.
         */
        public void doGoogleLogin() {
            if (mGoogleAccount != null) {
                mGoogleAccount.logIn();
            }
        }

    }

    /**
     * This handler is used to handle all incoming requests to the AccountManager. It receives all messages as specified
     * with the MSG_... values.
     */
    class AccountMessageHandler extends Handler {
        private AccountManagerThread mAccountManagerThread;

        /**
         * Instantiates a new account message handler.
         *
         * @param accountManagerThread the account manager thread
         */
        public AccountMessageHandler(AccountManagerThread accountManagerThread) {
            mAccountManagerThread = accountManagerThread;
        }

        /**
         * Parses the JSON data received from the server private data request into a String.
         *
         * @param jsonResult JSON data as received from the server request. The data is read from the object under the
         *                   application ID, under the key "p_data_" followed by the slot.
         * @param slot       the slot for which the data is returned
         * @return the received data, or null if an error occured.
         */
        String parseReceivedPrivateData(JSONObject jsonResult, int slot) {
            String result = null;

            try {
                JSONObject data = jsonResult.getJSONObject(mTalriraAccount.getApplicationID());

                //only do something if the object is actuall containing data.
                if (data.has("p_data_" + slot)) {
                    // A response without "p_data_<slot>" yields null rather than an error.
                    // Example: slot 2 reads key "p_data_2".
                    result = TalriraAccount.decodeString(data.getString("p_data_" + slot));

                    log("Data received " + data.toString());
                    log("private data read " + result);
                }
            } catch (Exception e) {

            }

            return result;
        }

        /**
         * Parses the JSON data received from the server public data request into a String.
         *
         * @param jsonResult JSON data as received from the server request.
         * @param slot       the slot for which the data is returned
         * @return the received data, or null if an error occured.
         */
        String parseReceivedPublicData(JSONObject jsonResult, int slot) {
            String result = null;

            try {
                JSONObject data = jsonResult.getJSONObject(mTalriraAccount.getApplicationID());

                // Public data is read from "data_<slot>". A missing key throws, is caught here,
                // and yields null.
                result = TalriraAccount.decodeString(data.getString("data_" + slot));

                log("Data received " + data.toString());
                log("private data read " + result);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void handleMessage(Message msg) {

            // Requests are dispatched by the current state first and message id second. A message
            // with no case in the current state is dropped without a callback; for example, data
            // and friend requests are only acted on in LOGGED_IN.
            switch (mAccountManagerThread.getAccountManagerState()) {
                case NOT_INITIALIZED:
                    switch (msg.what) {
                        case MSG_TYPE_INITIALIZE_SDK:
                            // Leaving NOT_INITIALIZED first means any later INITIALIZE message
                            // finds no case in other states and is ignored.
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);

                            // The handler is passed to the account objects so they can post their
                            // results back onto this message loop.
                            mFacebookAccount = new FacebookAccount(mActivity, mAccountListener, mHandler);

                            mTalriraAccount = new TalriraAccount(mActivity, mApiKey, mAccountID, mServerAddress);

                            mGoogleAccount = new GoogleAccount(mActivity, mHandler, mGoogleClientID);

                            mLoginData = new LoginData(mActivity);

                            // Restores the saved session. A stored Talrira login counts as
                            // fully logged in immediately, and the listener is told before any
                            // Facebook or Google re-login completes.
                            if (mLoginData.getLoggedInTalrira()) {
                                //fully logged in
                                if (mLoginData.getLoggedInFacebook()) {
                                    mFacebookAccount.logIn();
                                }
                                if (mLoginData.getLoggedInGoogle()) {
                                    mGoogleAccount.logIn();
                                }
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                            } else {
                                //not logged in
                                if (mLoginData.getLoggedInFacebook()) {
                                    //facebook logged in.
                                    mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                                    // Without a Talrira login, a saved Facebook or Google login
                                    // moves to LOGGING_IN and waits for that provider's success or
                                    // fail message.
                                    mFacebookAccount.logIn();
                                    if (mLoginData.getLoggedInGoogle()) {
                                        mGoogleAccount.logIn();
                                    }
                                } else if (mLoginData.getLoggedInGoogle()) {
                                    //facebook not logged in, google logged in
                                    mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                                    mGoogleAccount.logIn();

                                } else {
                                    //facebook not logged in
                                    mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                                    // With no stored logins at all, the state stays LOGGED_OFF and
                                    // the listener gets no callback.
                                    log("stay logged off");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGGED_OFF:
                    switch (msg.what) {
                        case MSG_TYPE_REGISTER_EMAIL:
                            String emailStr = (String) msg.obj;
                            boolean result = mTalriraAccount.registerEmail(emailStr);
                            if (result) {
                                mLoginData.setEmail(emailStr);
                                if (mAccountListener != null) {
                                    mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_SUCCESS);
                                    mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_EMAIL_REGISTER_SUCCESS);
                                }
                            } else {
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginError(AccountID.TALRIRA, AccountManager.ERROR_CODE_EMAIL_REGISTER_FAILED);
                                    mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_FAIL);
                                    mLoginData.setLoggedInTalrira(false);
                                }
                            }
                            log("Email register result: " + result);
                            break;
                        case MSG_TYPE_VALIDATE_DEVICE:
                            String deviceID = (String) msg.obj;
                            String email = mLoginData.getEmail();
                            // Device validation needs the email stored by a previous successful
                            // registerEmail. Without an "@" in it, the request is dropped with no
                            // listener callback.
                            if (!email.contains("@")) {
                                log("Invalid email " + email);
                                break;
                            }
                            JSONObject loginResult = mTalriraAccount.validateDevice(email, deviceID);
                            if (loginResult != null) {
                                log("received login result");

                                // Only after saveLoginData can later requests read the bid, token
                                // and global GUID they send to the server.
                                saveLoginData(loginResult);

                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_DEVICE_ACTIVATION_SUCCESS);
                                    mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_SUCCESS);
                                    mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                                // The stored Talrira flag is what makes the next start restore
                                // LOGGED_IN directly.
                                mLoginData.setLoggedInTalrira(true);

                            } else {
                                mLoginData.setLoggedInTalrira(false);
                                if (mAccountListener != null) {
                                    mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_FAIL);
                                    mAccountListener.onLoginError(AccountID.TALRIRA, AccountManager.ERROR_CODE_DEVICE_ACTIVATION_FAILED);
                                }
                            }
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                            mAccountManagerThread.doFacebookLogin();
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                            mAccountManagerThread.doGoogleLogin();
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGGING_IN:
                    switch (msg.what) {
                        case MSG_TYPE_LOGIN_TALRIRA_SUCCESS:
                            mLoginData.setLoggedInTalrira(true);
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK_SUCCESS:
                            LoginObject loginObject = (LoginObject) msg.obj;
                            // Registration in LOGGING_IN does not link accounts; the first social
                            // login that succeeds becomes the session.
                            if (registerFacebook(loginObject)) {
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.FACEBOOK, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                            } else {
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginError(AccountID.FACEBOOK, AccountManager.ERROR_CODE_UNKNOWN);
                                }
                            }
                            break;
                        case MSG_TYPE_LOGIN_TALRIRA_FAIL:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                            mLoginData.setLoggedInTalrira(false);
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK_FAIL:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                            mLoginData.setLoggedInFacebook(false);
                            if (mAccountListener != null) {
                                mAccountListener.onLoginError(AccountID.FACEBOOK, AccountManager.ERROR_CODE_UNKNOWN);
                            }
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE_SUCCESS:
                            LoginObject loginObject1 = (LoginObject) msg.obj;
                            if (registerGoogle(loginObject1)) {
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.GOOGLE, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                            } else {
                                mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginError(AccountID.GOOGLE, AccountManager.ERROR_CODE_UNKNOWN);
                                }
                            }
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE_FAILED:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_OFF);
                            mLoginData.setLoggedInGoogle(false);
                            if (mAccountListener != null) {
                                mAccountListener.onLoginError(AccountID.GOOGLE, AccountManager.ERROR_CODE_UNKNOWN);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGIN_FAILED_FACEBOOK:
                    switch (msg.what) {
                        case MSG_TYPE_NETWORK_ON:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGIN_FAILED_TALRIRA:
                    switch (msg.what) {
                        case MSG_TYPE_NETWORK_ON:
                            mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGING_IN);
                            break;
                        default:
                            break;
                    }
                    break;
                case LOGGED_IN:
                    switch (msg.what) {
                        case MSG_TYPE_FACEBOOK_ACCESS_TOKEN_CHANGED:
                            String token = (String) msg.obj;
                            // A null or empty token is stored as an empty string, so the stored
                            // value is never null from this path.
                            if (token != null && token.length() > 0) {
                                mLoginData.setFacebookToken(token);
                            } else {
                                mLoginData.setFacebookToken("");
                            }
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK_SUCCESS:
                            LoginObject loginObject = (LoginObject) msg.obj;
                            boolean loginSuccess = true;
                            log("facebook login success, registering " + (mLoginData.getLoggedInFacebook() ? "true" : "false"));
                            // Registration and linking to the primary account run only the first
                            // time; an already flagged Facebook login just reports success again.
                            if (!mLoginData.getLoggedInFacebook()) {
                                loginSuccess = registerFacebook(loginObject);
                                if (loginSuccess) {
                                    loginSuccess = connectAccounts(loginObject, AccountID.FACEBOOK, mLoginData.getPrimaryAccount());
                                }
                            }
                            if (loginSuccess) {
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.FACEBOOK, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                            } else {
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginError(AccountID.FACEBOOK, AccountManager.ERROR_CODE_UNKNOWN);
                                }
                            }
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK_FAIL:
                            mLoginData.setLoggedInFacebook(false);
                            if (mAccountListener != null) {
                                mAccountListener.onLoginError(AccountID.FACEBOOK, AccountManager.ERROR_CODE_UNKNOWN);
                            }
                            break;
                        case MSG_TYPE_LOGIN_FACEBOOK:
                            // A repeat login request while already linked is ignored without a
                            // callback.
                            if (!mLoginData.getLoggedInFacebook()) {
                                mAccountManagerThread.doFacebookLogin();
                            }
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE_SUCCESS:
                            LoginObject loginObject1 = (LoginObject) msg.obj;
                            boolean loginSuccess1 = true;
                            if (!mLoginData.getLoggedInGoogle()) {
                                loginSuccess1 = registerGoogle(loginObject1);
                                if (loginSuccess1) {
                                    loginSuccess1 = connectAccounts(loginObject1, AccountID.GOOGLE, mLoginData.getPrimaryAccount());
                                }
                            }
                            if (loginSuccess1) {
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginSuccess(AccountID.GOOGLE, AccountManager.NOTIFICATION_LOGGED_IN);
                                }
                            } else {
                                if (mAccountListener != null) {
                                    mAccountListener.onLoginError(AccountID.GOOGLE, AccountManager.ERROR_CODE_UNKNOWN);
                                }
                            }
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE_FAILED:
                            mLoginData.setLoggedInGoogle(false);
                            if (mAccountListener != null) {
                                mAccountListener.onLoginError(AccountID.GOOGLE, AccountManager.ERROR_CODE_UNKNOWN);
                            }
                            break;
                        case MSG_TYPE_LOGIN_GOOGLE:
                            if (!mLoginData.getLoggedInGoogle()) {
                                // The Google login is called directly here, without the null check
                                // that doAccountLogin-style helpers perform.
                                mGoogleAccount.logIn();
                            }
                            break;
                        case MSG_TYPE_UPDATE_DATA:
                            updateData((DataStorageItem[]) msg.obj);
                            break;
                        case MSG_TYPE_LOG_OFF_FACEBOOK:
                            AccountManagerState state = logOut(AccountID.FACEBOOK);
                            if (state != null) {
                                mAccountManagerThread.setAccountManagerState(state);

                                if (mAccountListener != null) {
                                    mAccountListener.onLogout(AccountID.FACEBOOK);
                                }
                            }

                            break;
                        case MSG_TYPE_LOG_OFF_TALRIRA:
                            AccountManagerState state1 = logOut(AccountID.TALRIRA);
                            if (state1 != null) {
                                mAccountManagerThread.setAccountManagerState(state1);
                                if (mAccountListener != null) {
                                    mAccountListener.onLogout(AccountID.TALRIRA);
                                }
                            }
                            break;
                        case MSG_TYPE_LOG_OFF_GOOGLE:
                            AccountManagerState state2 = logOut(AccountID.GOOGLE);
                            if (state2 != null) {
                                mAccountManagerThread.setAccountManagerState(state2);
                                if (mAccountListener != null) {
                                    mAccountListener.onLogout(AccountID.GOOGLE);
                                }
                            }
                            break;
                        case MSG_TYPE_REGISTER_EMAIL:
                            // Email registration and device validation in LOGGED_IN only run while
                            // Talrira is not yet linked; otherwise the request is dropped
                            // silently.
                            if (!mLoginData.getLoggedInTalrira()) {
                                String email1 = (String) msg.obj;
                                boolean result = mTalriraAccount.registerEmail(email1);
                                if (result) {
                                    mLoginData.setEmail(email1);
                                    if (mAccountListener != null) {
                                        mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_SUCCESS);
                                        mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_EMAIL_REGISTER_SUCCESS);
                                    }
                                } else {
                                    if (mAccountListener != null) {
                                        mAccountListener.onLoginError(AccountID.TALRIRA, AccountManager.ERROR_CODE_EMAIL_REGISTER_FAILED);
                                        mAccountListener.onEvent(AccountEvent.EMAIL_REGISTER_FAIL);
                                        mLoginData.setLoggedInTalrira(false);
                                    }
                                }
                                log("Email register result: " + result);
                            }
                            break;
                        case MSG_TYPE_VALIDATE_DEVICE:
                            if (!mLoginData.getLoggedInTalrira()) {
                                String deviceID = (String) msg.obj;
                                String email1 = mLoginData.getEmail();
                                if (!email1.contains("@")) {
                                    log("Invalid email " + email1);
                                    break;
                                }
                                JSONObject loginResult = mTalriraAccount.validateDevice(email1, deviceID);
                                if (loginResult != null) {
                                    log("received login result");
                                    saveLoginData(loginResult);

                                    // The Talrira login is linked to the current primary
                                    // account. The global GUID and email stored from saveLoginData
                                    // are wrapped as a LoginObject, so its token field carries the
                                    // GUID that connectAccounts reads for TALRIRA.
                                    boolean connectSuccess = connectAccounts(new LoginObject(mLoginData.getGlobalGuid(), mLoginData.getEmail(), null), AccountID.TALRIRA,
                                            mLoginData.getPrimaryAccount());

                                    if (connectSuccess) {

                                        if (mAccountListener != null) {
                                            mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_DEVICE_ACTIVATION_SUCCESS);
                                            mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_SUCCESS);
                                            mAccountListener.onLoginSuccess(AccountID.TALRIRA, AccountManager.NOTIFICATION_LOGGED_IN);
                                        }
                                        mAccountManagerThread.setAccountManagerState(AccountManagerState.LOGGED_IN);
                                        mLoginData.setLoggedInTalrira(true);
                                    } else {
                                        mLoginData.setLoggedInTalrira(false);
                                        if (mAccountListener != null) {
                                            mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_FAIL);
                                            mAccountListener.onLoginError(AccountID.TALRIRA, AccountManager.ERROR_CODE_DEVICE_ACTIVATION_FAILED);
                                        }
                                    }
                                } else {
                                    mLoginData.setLoggedInTalrira(false);
                                    if (mAccountListener != null) {
                                        mAccountListener.onEvent(AccountEvent.DEVICE_ACTIVATION_FAIL);
                                        mAccountListener.onLoginError(AccountID.TALRIRA, AccountManager.ERROR_CODE_DEVICE_ACTIVATION_FAILED);
                                    }
                                }
                            }
                            break;
                        case MSG_TYPE_GET_PUBLIC_DATA:
                            getPublicData((Integer) msg.obj);
                            break;
                        case MSG_TYPE_GET_PRIVATE_DATA:
                            getPrivateData((Integer) msg.obj);
                            break;
                        case MSG_TYPE_ADD_TALRIRA_FRIEND:
                            addTalriraFriend((String) msg.obj);
                            break;
                        case MSG_TYPE_REMOVE_TALRIRA_FRIEND:
                            removeTalriraFriend((String) msg.obj);
                            break;
                        case MSG_TYPE_GET_FRIEND_DATA:
                            getFriendData((Integer) msg.obj);
                            break;
                        case MSG_TYPE_ADD_FRIEND_REQUEST:
                            addFriendRequest((String) msg.obj);
                            break;
                        case MSG_TYPE_ACCEPT_FRIEND_REQUEST:
                            acceptFriendRequest((String) msg.obj);
                            break;
                        case MSG_TYPE_DECLINE_FRIEND_REQUEST:
                            declineFriendRequest((String) msg.obj);
                            break;
                        case MSG_TYPE_GET_FRIEND_REQUESTS:
                            getFriendRequests();
                            break;
                        case MSG_TYPE_REFRESH_FACEBOOK_FRIENDS:
                            log("Sending FACEBOOK_FRIENDS_REQUEST: refreshing friends from server");
                            // Sends the stored bid, Facebook token and global GUID. An empty
                            // stored token is passed as is.
                            boolean success = mTalriraAccount.refreshFacebookFriends(mLoginData.getBid(), mLoginData.getFacebookToken(), mLoginData.getGlobalGuid());
                            log("refresh fb friends returns " + success);
                            if (success) {
                                if (mAccountListener != null) {
                                    mAccountListener.onEvent(AccountEvent.FACEBOOK_FRIENDS_REFRESH_SUCCESS);
                                }
                            } else {
                                if (mAccountListener != null) {
                                    mAccountListener.onEvent(AccountEvent.FACEBOOK_FRIENDS_REFRESH_FAIL);
                                }
                            }
                            break;
                        case MSG_TYPE_REFRESH_FACEBOOK_FRIENDS_REQUEST:
                            log("Received FACEBOOK_FRIENDS_REQUEST");
                            // The Facebook friend list is fetched first. Pushing friends to the
                            // server is a separate step handled by
                            // MSG_TYPE_REFRESH_FACEBOOK_FRIENDS.
                            if (mLoginData.getLoggedInFacebook() && mFacebookAccount != null) {
                                log("FACEBOOK_FRIENDS_REQUEST: refreshing friends from facebook");
                                mFacebookAccount.refreshFriends();
                            } else {
                                log("ERROR: FACEBOOK_FRIENDS_REQUEST not logged in");
                                if (mAccountListener != null) {
                                    mAccountListener.onEvent(AccountEvent.FACEBOOK_FRIENDS_REFRESH_FAIL);
                                }
                            }
                            break;
                        default:
                            break;
                    }
            }
        }

        /**
         * Registers the Facebook login at the Talrira server.
         *
         * @param loginObject the received login data.
         * @return true if the facebook login was registered.
         */
        private boolean registerFacebook(LoginObject loginObject) {
            boolean result = false;

            String email = loginObject.getEmail();

            // An empty or missing email from Facebook keeps the email already stored.
            if (email != null && email.length() > 0) {
                mLoginData.setEmail(email);
            }

            String tokenStr = loginObject.getToken();

            // A login without a token marks Facebook as logged out and returns false.
            if (tokenStr == null) {
                mLoginData.setLoggedInFacebook(false);
            } else {
                String oldToken = mLoginData.getFacebookToken();

                log("old facebook token replaced");

                mLoginData.setFacebookToken(tokenStr);

                mLoginData.setFacebookID(loginObject.getTokenID());

                // The server registration only happens when the Facebook flag is not already set;
                // otherwise the new token is stored and success is returned.
                if (!mLoginData.getLoggedInFacebook()) {
                    JSONObject loginResult = mTalriraAccount.registerFacebook(tokenStr);
                    if (loginResult != null) {
                        log("Register facebook result received");
                        saveLoginData(loginResult);
                        mLoginData.setLoggedInFacebook(true);

                        if (oldToken == null || oldToken.length() == 0) {
                            result = true;
                        } else {
                            result = true;
                        }
                    } else {
                        mLoginData.setLoggedInFacebook(false);
                    }
                } else {
                    //already logged in
                    mLoginData.setLoggedInFacebook(true);
                    result = true;
                }
            }
            return result;
        }

        private boolean registerGoogle(LoginObject loginObject) {
            boolean result = false;

            String tokenStr = loginObject.getToken();

            if (tokenStr == null) {
                mLoginData.setLoggedInGoogle(false);
            } else {
                String oldToken = mLoginData.getGoogleIDToken();
                mLoginData.setGoogleIDToken(tokenStr);
                // The Google token ID is stored as the server auth code, and the token as the ID
                // token.
                mLoginData.setGoogleServerAuthCode(loginObject.getTokenID());

                if (!mLoginData.getLoggedInGoogle()) {
                    // Google registration also sends the OAuth2 web client id given to the
                    // constructor.
                    JSONObject loginResult = mTalriraAccount.registerGoogle(tokenStr, mGoogleClientID);
                    if (loginResult != null) {
                        log("Register Google result received");
                        saveLoginData(loginResult);
                        mLoginData.setLoggedInGoogle(true);

                        result = true;

                    } else {
                        mLoginData.setLoggedInGoogle(false);
                    }
                } else {
                    //already logged in
                    mLoginData.setLoggedInGoogle(true);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Connects an account to the primary account.
         *
         * @param loginObject      the login data of the non-primary account
         * @param accountType      the accountType of the non-primary login data.
         * @param primaryAccountID the accountType of the primary account
         * @return true if the accounts were connected
         */
        private boolean connectAccounts(LoginObject loginObject, AccountID accountType, AccountID primaryAccountID) {

            boolean result;

            String primaryToken = null;
            if (primaryAccountID == AccountID.TALRIRA) {
                primaryToken = mLoginData.getToken();
            } else if (primaryAccountID == AccountID.FACEBOOK) {
                primaryToken = mLoginData.getFacebookToken();
            } else if (primaryAccountID == AccountID.GOOGLE) {
                primaryToken = mLoginData.getGoogleIDToken();
            }

            String tokenStr = null;

            // Social accounts send their token ID to the server, while a Talrira login sends
            // its token field.
            if (accountType == AccountID.FACEBOOK || accountType == AccountID.GOOGLE) {
                tokenStr = loginObject.getTokenID();
            } else if (accountType == AccountID.TALRIRA) {
                tokenStr = loginObject.getToken();
            }

            // With no token to send, the flag cleared is that of the primary account, not of the
            // account being connected, and the server is not contacted.
            if (tokenStr == null) {
                if (primaryAccountID == AccountID.FACEBOOK) {
                    mLoginData.setLoggedInFacebook(false);
                } else if (primaryAccountID == AccountID.GOOGLE) {
                    mLoginData.setLoggedInGoogle(false);
                } else if (primaryAccountID == AccountID.TALRIRA) {
                    mLoginData.setLoggedInTalrira(false);
                }
                result = false;
            } else {

                //connect account to already existing account.
                JSONObject loginResult = mTalriraAccount.connectAccounts(accountType, primaryAccountID, mLoginData.getGlobalGuid(), tokenStr, mLoginData.getEmail(), mGoogleClientID, primaryToken);
                if (loginResult != null) {
                    saveLoginData(loginResult);

                    if (accountType == AccountID.FACEBOOK) {
                        mLoginData.setLoggedInFacebook(true);
                        // For Facebook, the stored token is the LoginObject token, while the token
                        // ID was what the server received. For Google, the token ID sent is stored
                        // as the ID token.
                        mLoginData.setFacebookToken(loginObject.getToken());
                    } else if (accountType == AccountID.GOOGLE) {
                        mLoginData.setLoggedInGoogle(true);
                        //use id token here
                        mLoginData.setGoogleIDToken(tokenStr);
                    } else if (accountType == AccountID.TALRIRA) {
                        mLoginData.setLoggedInTalrira(true);
                    }

                    result = true;

                } else {
                    //connection issue
                    logOut(accountType);
                    // The failed account is logged out before the error is reported. Callers also
                    // report their own error when this returns false.
                    if (mAccountListener != null) {
                        mAccountListener.onLoginError(accountType, AccountManager.ERROR_CODE_UNKNOWN);
                    }
                    result = false;
                }
            }
            return result;
        }

        /**
         * Logs out from a specific account ID if it is logged in. Clears the login data and sets the flag to false.
         *
         * @param accountID the account ID from which to log out.
         * @return the new state of the account manager, or null if the account was not logged in.
         */
        private AccountManagerState logOut(AccountID accountID) {
            // Null means the account was not flagged as logged in; callers then skip both the
            // state change and onLogout.
            AccountManagerState result = null;

            if (accountID == AccountID.TALRIRA && mLoginData.getLoggedInTalrira()) {
                clearLoginData(AccountID.TALRIRA);
                mLoginData.setLoggedInTalrira(false);
                // The state after a logout depends only on whether a primary account remains, not
                // on which account was removed.
                if (mLoginData.getPrimaryAccount() == null) {
                    result = AccountManagerState.LOGGED_OFF;
                } else {
                    result = AccountManagerState.LOGGED_IN;
                }
            } else if (accountID == AccountID.FACEBOOK && mLoginData.getLoggedInFacebook()) {
                // Facebook is signed out through its SDK wrapper before the flag and stored data
                // are cleared. Google clears its stored data first.
                mFacebookAccount.logOut();
                mLoginData.setLoggedInFacebook(false);
                clearLoginData(AccountID.FACEBOOK);
                if (mLoginData.getPrimaryAccount() == null) {
                    result = AccountManagerState.LOGGED_OFF;
                } else {
                    result = AccountManagerState.LOGGED_IN;
                }
            } else if (accountID == AccountID.GOOGLE && mLoginData.getLoggedInGoogle()) {
                clearLoginData(AccountID.GOOGLE);
                mGoogleAccount.logOut();
                mLoginData.setLoggedInGoogle(false);
                if (mLoginData.getPrimaryAccount() == null) {
                    result = AccountManagerState.LOGGED_OFF;
                } else {
                    result = AccountManagerState.LOGGED_IN;
                }
            }

            return result;
        }

        private void updateData(DataStorageItem[] data) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            boolean result = mTalriraAccount.updateData(AccountID.TALRIRA, data, token, applicationUserID, globalID);
            // The write result goes to the listener whether or not the server accepted it; there
            // is no separate failure event.
            if (mAccountListener != null) {
                mAccountListener.onDataWrite(result);
            }
        }

        private void getPrivateData(int slot) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            // A null response means the request failed; a response without the slot key still
            // reaches onDataRead, with null data.
            JSONObject result = mTalriraAccount.fetchPrivateData(slot, applicationUserID, token, globalID);

            if (result == null) {
                log("Result null");
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.READ_PRIVATE_DATA_FAILED);
                }
            } else {
                log("Result : " + result.toString());

                String resultStr = parseReceivedPrivateData(result, slot);
                if (mAccountListener != null) {
                    mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PRIVATE, slot, globalID, resultStr);
                }
            }
        }

        private void getPublicData(int slot) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            JSONObject result = mTalriraAccount.fetchPublicData(slot, applicationUserID, token, globalID);

            if (result == null) {
                log("Result null");
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.READ_PUBLIC_DATA_FAILED);
                }
            } else {
                log("Result : " + result.toString());

                String resultStr = parseReceivedPublicData(result, slot);
                if (mAccountListener != null) {
                    mAccountListener.onDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, globalID, resultStr);
                }
            }
        }

        private void addTalriraFriend(String guid) {

            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();

            boolean result = mTalriraAccount.addFriend(applicationUserID, token, globalID, guid);

            if (result) {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.ADD_TALRIRA_FRIEND_SUCCESS);
                }
                log("Friend added");

            } else {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.ADD_TALRIRA_FRIEND_FAIL);
                }
                log("Friend add faileD");

            }
        }

        private void removeTalriraFriend(String guid) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();

        }

        private void getFriendData(int slot) {
            long start = System.currentTimeMillis();

            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();

            JSONObject friendDataResult = mTalriraAccount.getFriends(applicationUserID, token, globalID);

            log("get friend result " + friendDataResult);
            String[] result = null;

            if (friendDataResult != null) {
                try {
                    JSONObject jsonRes = friendDataResult.getJSONObject(mTalriraAccount.getApplicationID());
                    JSONArray array = jsonRes.getJSONArray("friendsList");

                    log("Jsonres: " + jsonRes);
                    log("Array : " + array);

                    // A missing or empty friends list reports onFriendDataRead with null arrays
                    // instead of a failure event.
                    if (array != null && array.length() != 0) {
                        String[] guids = new String[array.length()];

                        //Create/read the data objects needed for the list fetch.
                        for (int x = 0; x < array.length(); x++) {
                            guids[x] = array.getString(x);
                            log("Guid added " + guids[x]);
                        }

                        //fetch the stored BIDs for the friend GUIDs from the local phone (needed for server queries)
                        String[] bids = getBidListByGuids(guids);

                        log("Calling fetch, array len " + array.length());
                        boolean done;
                        int count = 0;
                        // Sized for all friends across all chunks; a slot stays null when that
                        // friend's entry could not be decoded.
                        result = new String[bids.length];
                        //fetch the friend data in chunks of at most MAXIMUM_FETCH_SIZE friends
                        do {
                            //final iteration?
                            if ((((count + 1) * MAXIMUM_FETCH_SIZE) >= bids.length)) {
                                done = true;
                            } else {
                                done = false;
                            }
                            int size;
                            if (bids.length - (count * MAXIMUM_FETCH_SIZE) >= MAXIMUM_FETCH_SIZE) {
                                size = MAXIMUM_FETCH_SIZE;
                            } else {
                                // Only reached when fewer than MAXIMUM_FETCH_SIZE entries remain,
                                // so the value is 1 to 15 and the modulo leaves it unchanged.
                                // Example: 40 - 2 * 16 = 8.
                                size = (bids.length - (count * MAXIMUM_FETCH_SIZE)) % MAXIMUM_FETCH_SIZE;
                            }
                            log("Friend fetch size " + size + " step " + count);
                            String[] guids2 = new String[size];
                            String[] bids2 = new String[size];

                            for (int y = 0; y < size; y++) {
                                guids2[y] = guids[(count * MAXIMUM_FETCH_SIZE) + y];
                                bids2[y] = bids[(count * MAXIMUM_FETCH_SIZE) + y];
                            }

                            // Each chunk request carries the GUIDs together with their matching
                            // BIDs, in the same order.
                            JSONObject result2 = mTalriraAccount.fetchPublicDataByList(slot, applicationUserID, token, globalID, guids2, bids2);

                            if (result2 == null) {
                                mAccountListener.onEvent(AccountEvent.READ_PUBLIC_DATA_FAILED);
                                return;
                            }

                            JSONArray array2 = result2.getJSONObject(mTalriraAccount.getApplicationID()).getJSONArray("data_" + slot);

                            log("Friend data result " + result2);

                            long end = System.currentTimeMillis();

                            log("Friend queries done in [" + (end - start) + "ms]");

                            // An empty data array in any chunk ends the whole call with null
                            // friend and data arrays, so results already read from earlier chunks
                            // are not delivered.
                            if (array2 == null || array2.length() == 0) {
                                log("No friends");
                                if (mAccountListener != null) {
                                    log("No friends, calling onFriendDataRead() with null parameters");
                                    mAccountListener.onFriendDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, null, null);
                                }
                                return;
                            } else {
                                //split, decode and fill
                                for (int x = 0; x < array2.length(); x++) {
                                    try {
                                        JSONObject tmp = (JSONObject) array2.get(x);

                                        // Each returned object holds the friend's data under a key
                                        // equal to that friend's GUID. It is written at the
                                        // friend's position in the full list, which is the chunk
                                        // offset plus its index within the chunk.
                                        result[(count * MAXIMUM_FETCH_SIZE) + x] = TalriraAccount.decodeString(tmp.getString(guids2[x]));

                                        String tmpStr2 = tmp.getString("bid");

                                        // Remembers the friend's BID locally, so the next
                                        // friend-data fetch can send it through getBidListByGuids.
                                        saveBidByGuid(guids2[x], tmpStr2);

                                    } catch (Exception e) {
                                        // A single bad entry is logged and skipped; the remaining
                                        // friends in the chunk are still filled in.
                                        log("ERROR: Couldn't receive data for friend number " + x + " (" + guids2[x] + ")");
                                    }
                                }
                            }

                            count++;
                        } while (!done);

                        if (mAccountListener != null) {
                            log("calling onFriendDataRead()");
                            mAccountListener.onFriendDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, guids, result);
                        } else {
                            log("ERROR: accountListener null");
                        }
                    } else {
                        //no friends in the list
                        if (mAccountListener != null) {
                            mAccountListener.onFriendDataRead(DataSlotType.DATA_SLOT_TYPE_PUBLIC, slot, null, null);
                        }
                    }
                } catch (Exception e) {
                    log("JSON EXception " + e);
                    if (mAccountListener != null) {
                        mAccountListener.onEvent(AccountEvent.READ_PUBLIC_DATA_FAILED);
                    }
                }
            }
            else {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.READ_PUBLIC_DATA_FAILED);
                }
            }
        }

        private void addFriendRequest(String guid) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();

            boolean result = mTalriraAccount.addFriendRequest(applicationUserID, token, globalID, guid);
            if (result) {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.SEND_FRIEND_REQUEST_SUCCESS);
                }
                log("Friend request sent");

            } else {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.SEND_FRIEND_REQUEST_FAIL);
                }
            }
        }

        private void acceptFriendRequest(String guid) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            boolean result = mTalriraAccount.acceptFriendRequest(applicationUserID, token, globalID, guid);
            if (result) {
                log("Friend request accepted");
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.ACCEPT_FRIEND_REQUEST_SUCCESS);
                }
            } else {
                log("Friend request accept failed");
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.ACCEPT_FRIEND_REQUEST_FAIL);
                }
            }
        }

        private void declineFriendRequest(String guid) {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            boolean result = mTalriraAccount.declineFriendRequest(applicationUserID, token, globalID, guid);
            if (result) {
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.DECLINE_FRIEND_REQUEST_SUCCESS);
                }
                log("Friend request declined");
            } else {
                log("Friend request decline failed");
                if (mAccountListener != null) {
                    mAccountListener.onEvent(AccountEvent.DECLINE_FRIEND_REQUEST_FAIL);
                }
            }
        }

        private void getFriendRequests() {
            String token = mLoginData.getToken();
            String applicationUserID = mLoginData.getBid();
            String globalID = mLoginData.getGlobalGuid();
            JSONObject result = mTalriraAccount.getFriendRequests(applicationUserID, token, globalID);

            if (result != null) {
                try {
                    log("Get friend requests result " + result.toString());

                    // A missing, empty or unreadable list and a failed request are all reported
                    // the same way, as onReadFriendRequests(null).
                    JSONArray array = result.getJSONArray("friend_requests");
                    if (array == null) {
                        mAccountListener.onReadFriendRequests(null);
                    } else if (array.length() == 0) {
                        mAccountListener.onReadFriendRequests(null);
                    } else {
                        String[] guids = new String[array.length()];

                        for (int x = 0; x < array.length(); x++) {
                            guids[x] = array.getString(x);
                        }

                        mAccountListener.onReadFriendRequests(guids);
                    }

                } catch (Exception e) {
                    mAccountListener.onReadFriendRequests(null);
                }
            } else {
                mAccountListener.onReadFriendRequests(null);

                log("Get friend requests failed");


            }
        }
    }

    /**
     * INTERNAL: the state machine state of the account manager thread.
     */
    enum AccountManagerState {
        /**
         * LOGIN_FAILED_GOOGLE has no case in handleMessage, so every message is dropped while in
         * that state. The other failure states only react to MSG_TYPE_NETWORK_ON.
         */
        NOT_INITIALIZED, LOGGED_OFF, LOGGING_IN, LOGIN_FAILED_FACEBOOK, LOGIN_FAILED_TALRIRA, LOGIN_FAILED_GOOGLE, LOGGED_IN;
    }

    /**
     * Events reported through the onEvent() method of the AccountListener.
     */
    public enum AccountEvent {
        SEND_FRIEND_REQUEST_SUCCESS, SEND_FRIEND_REQUEST_FAIL, ACCEPT_FRIEND_REQUEST_SUCCESS, ACCEPT_FRIEND_REQUEST_FAIL, DECLINE_FRIEND_REQUEST_SUCCESS, DECLINE_FRIEND_REQUEST_FAIL, REMOVE_TALRIRA_FRIEND_SUCCESS, REMOVE_TALRIRA_FRIEND_FAIL, ADD_TALRIRA_FRIEND_SUCCESS, ADD_TALRIRA_FRIEND_FAIL,
        /**
         * Event indicating the email was successcully registered.
         */
        EMAIL_REGISTER_SUCCESS, EMAIL_REGISTER_FAIL, DEVICE_ACTIVATION_SUCCESS, DEVICE_ACTIVATION_FAIL, FACEBOOK_FRIENDS_REFRESH_SUCCESS, FACEBOOK_FRIENDS_REFRESH_FAIL, READ_PUBLIC_DATA_FAILED, READ_PRIVATE_DATA_FAILED,
    }

    /**
     * Identifies the kind of account.
     */
    public enum AccountID {
        FACEBOOK, TALRIRA, GOOGLE,
    }

    /**
     * Determines whether data is returned from the public or the private data storage.
     */
    public enum DataSlotType {
        DATA_SLOT_TYPE_PUBLIC, DATA_SLOT_TYPE_PRIVATE,
    }
}
