/*
 * Wraps Facebook login for the account layer and turns SDK results into messages on a shared
 * Handler. The constructor registers a login callback and an access-token tracker. A successful
 * interactive login does not report right away: it calls requestData(true), which fetches the
 * profile and only then posts code 4 with a LoginObject. logIn skips the SDK flow when a cached
 * token exists. refreshFriends reuses the same profile request to find friends not seen before.
 * The host activity must forward its results to onActivityResult, or the registered login callback
 * never fires.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FacebookAccount implements IAccount
{
    /**
     * Gets activity results through onActivityResult and passes them to the login callback
     * registered in the constructor.
     */
    private CallbackManager mCallbackManager;
    private AccountManager.AccountID mAccountID = AccountManager.AccountID.FACEBOOK;
    Activity mActivity;
    AccountListener mAccountListener;
    /**
     * Cached current token; while it is non-null, logIn posts a result straight away instead of
     * opening the SDK login.
     */
    AccessToken mAccessToken;
    Handler mAccountMessageHandler;
    private AccessTokenTracker mAccessTokenTracker;

    /**
     * Email from the latest profile reply; it is only put into a LoginObject on the
     * requestData(true) path.
     */
    String mEmail;

    public FacebookAccount(Activity activity, AccountListener listener, Handler handler)
    {
        mActivity = activity;
        mAccountListener = listener;

        // Initialize the SDK only once, because the later calls in this constructor need an
        // initialized SDK.
        if (!FacebookSdk.isInitialized())
        {
            FacebookSdk.sdkInitialize(mActivity);
        }

        AccountManager.log("SIGNATURE: " + FacebookSdk.getApplicationSignature(activity));

        mAccountMessageHandler = handler;

        mCallbackManager = CallbackManager.Factory.create();
        // Success waits for requestData(true) to fetch the profile before reporting. Cancel and
        // error both post the same code 6, so the handler cannot tell them apart.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        AccountManager.log("Facebook login success " + loginResult);
                        requestData(true);
                    }

                    @Override
                    public void onCancel()
                    {
                        mAccountMessageHandler.sendEmptyMessage(6);
                        AccountManager.log("Facebook login cancel");
                    }

                    @Override
                    public void onError(FacebookException error)
                    {
                        AccountManager.log("Facebook login error " + error);
                        mAccountMessageHandler.sendEmptyMessage(6);
                    }
                });

        // Keeps mAccessToken in step with the SDK and posts code 11, whose obj is the token
        // string, or null once the token is gone.
        mAccessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                mAccessToken = currentAccessToken;

                Message msg = new Message();
                msg.what = 11;

                if (mAccessToken == null)
                {
                    msg.obj = null;
                }
                else
                {
                    msg.obj = mAccessToken.getToken();
                }

                mAccountMessageHandler.sendMessage(msg);
            }
        };

        // Seed from the SDK so that a session left from an earlier run lets logIn skip the
        // interactive flow.
        mAccessToken = AccessToken.getCurrentAccessToken();
    }

    @Override
    public void logIn()
    {
        if(mAccessToken == null)
        {
            AccountManager.log("logging in");
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "user_friends", "email"));
        }
        else
        {
            AccountManager.log("Token exists, don't do real login");
            // The email is null here because no profile request is made on this path, unlike the
            // code 4 sent by requestData(true).
            LoginObject login = new LoginObject(mAccessToken.getToken(), null, mAccessToken.getUserId());
            Message msg = new Message();
            msg.what = 4;
            msg.obj = login;
            mAccountMessageHandler.sendMessage(msg);
        }
    }

    public void logOut()
    {
        // Clears the SDK session; the tracker then sees the token change and posts code 11 with a
        // null obj.
        LoginManager.getInstance().logOut();
    }

    /**
     * Fetches the user's profile with the current SDK token. With login true it posts code 4 with
     * token, email and user id. With login false it checks friends against stored markers and
     * reports either code 109 or a FACEBOOK_FRIENDS_REFRESH_SUCCESS event.
     */
    public void requestData(final boolean login)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        boolean foundNewFriend = false;
                        JSONObject jsonData = response.getJSONObject();
                        // A missing reply body is only reported in login mode, as code 6; a failed
                        // refresh posts nothing and sends no listener event.
                        if (jsonData != null)
                        {
                            try
                            {
                                AccountManager.log("FACEBOOK, got " + jsonData.toString());

                                // Email and friends may be missing when those permissions were
                                // declined. getString throws if id or name is missing; the catch
                                // then drops the whole response and nothing is sent in either mode.
                                String email = jsonData.optString("email", null);
                                String ownID = jsonData.getString("id");
                                String ownName = jsonData.getString("name");
                                mEmail = email;

                                JSONObject friends = jsonData.optJSONObject("friends");
                                JSONArray data = friends == null ? null : friends.optJSONArray("data");
                                int length = 0;
                                if (data != null)
                                {
                                    length = data.length();
                                }

                                AccountManager.log("Own data: mail " + email + " name " + ownName + " ID: " + ownID);

                                // In login mode this loop only reads each friend's name and id,
                                // and a friend without them throws into the catch below.
                                for (int i = 0; i < length; i++)
                                {
                                    JSONObject friend = data.getJSONObject(i);
                                    String name = friend.getString("name");
                                    String id = friend.getString("id");

                                    // Example: a friend named Ana with id 42 gives the hash of
                                    // "fbfriend_Ana_42", so the same person keeps the same key on
                                    // every refresh.
                                    String newFriendKey = Utils.sha1Hash("fbfriend_" + name + "_" + id);

                                    if (login == false)
                                    {
                                        // A stored value of "0", the default, means the friend has
                                        // never been recorded. The key is then set to "1", so the
                                        // friend counts as new on exactly one refresh.
                                        String newFriend = Utils.getValueString(mActivity, newFriendKey, "0");
                                        if (newFriend.equals("0")) // we do not have this friend yet - let's add him to server as well
                                        {
                                            Utils.setValue(mActivity, newFriendKey, "1");
                                            foundNewFriend = true;
                                            AccountManager.log("new Friend " + (i + 1) + ": " + name + " ID: " + id);
                                        }
                                        else
                                        {
                                            AccountManager.log("old Friend " + (i + 1) + ": " + name + " ID: " + id);
                                        }
                                    }
                                }

                                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                // With no current token nothing is posted at all, not even in
                                // login mode.
                                if (accessToken != null)
                                {
                                    String token = accessToken.getToken();
                                    if (login == true)
                                    {
                                        AccountManager.log("Facebook Access token received");

                                        LoginObject login = new LoginObject(token, mEmail, accessToken.getUserId());
                                        Message msg = new Message();
                                        msg.what = 4;
                                        msg.obj = login;
                                        mAccountMessageHandler.sendMessage(msg);
                                    }
                                    else
                                    {
                                        if (foundNewFriend)
                                        {
                                            AccountManager.log("Sending FACEBOOK_FRIENDS_REQUEST: need to update friends from server");
                                            // One new friend or more leads to a single code 109
                                            // message, not one message per friend.
                                            mAccountMessageHandler.sendEmptyMessage(109);
                                        }
                                        else
                                        {
                                            AccountManager.log("FACEBOOK_FRIENDS_REQUEST: no new friends, send success");
                                            // With no listener the no-new-friends case passes
                                            // silently.
                                            if (mAccountListener != null)
                                            {
                                                mAccountListener.onEvent(AccountManager.AccountEvent.FACEBOOK_FRIENDS_REFRESH_SUCCESS);
                                            }
                                        }
                                    }
                                }

                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else if (login)
                        {
                            AccountManager.log("Facebook profile request failed");
                            mAccountMessageHandler.sendEmptyMessage(6);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Email and friends may be absent from the reply if the user declined those permissions.
        // Friends rely on the user_friends permission asked for in logIn.
        parameters.putString("fields", "id,name,link,email,picture,friends");
        request.setParameters(parameters);
        // Runs off the calling thread; results come back only through the onCompleted callback
        // above.
        request.executeAsync();
    }

    public void refreshFriends()
    {
        // Refresh mode: compares friends with stored markers and never posts a login message.
        requestData(false);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Null only if the constructor did not finish, so the check just avoids a crash on a stray
        // result.
        if(mCallbackManager != null)
        {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
