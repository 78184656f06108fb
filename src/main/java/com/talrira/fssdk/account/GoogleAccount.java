/*
 * Runs Google Sign-In through the host activity and reports the result on a Handler. logIn starts
 * the sign-in intent under RC_SIGN_IN, and the activity must pass its results to onActivityResult.
 * handleSignInResult then posts code 13 with a LoginObject holding the ID token, email and account
 * id, or code 14 on any failure.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleAccount implements IAccount
{
    /**
     * Request code for the sign-in intent; onActivityResult ignores every result that carries a
     * different code.
     */
    public static final int RC_SIGN_IN = 9001;
    private android.accounts.AccountManager mGoogleAccountManager;
    private GoogleApiClient mGoogleApiClient;
    private Activity mActivity;
    private Handler mMessageHandler;

    public GoogleAccount(Activity activity, Handler handler, String oauth)
    {
        mActivity = activity;
        mMessageHandler = handler;

        // The one oauth value is used for both the ID token request and the server auth code
        // request.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(oauth) // THIS NEEDS TO BE THE WEB-CLIENT ID, NOT ANDROID CLIENT ID WHICH IS ASSOCIATED TO PACKAGE NAME & SIGNATURE
                .requestServerAuthCode(oauth)
                .build();

        // The client is only built here, not connected; logIn uses it only to create the sign-in
        // intent.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void logIn()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void logOut()
    {
        // Signs out through a separate client built with default options, then disconnects the
        // client that logIn used.
        GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_SIGN_IN)
        {
            // A null result is treated like a failed sign-in and posts code 14.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result == null)
            {
                AdUtils.log("GOOGLE Login failed: no result");
                mMessageHandler.sendEmptyMessage(14);
                return;
            }
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result)
    {
        if (result.isSuccess())
        {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();

            String token;
            String email;
            String id;

            // A null account makes the getters throw; the catch turns that into code 14 instead of
            // a crash.
            try
            {
                token = acct.getIdToken();
                email = acct.getEmail();
                id = acct.getId();

                AdUtils.log("GOOGLE: idToken received");
                AdUtils.log("GOOGLE: authCode received");
                AdUtils.log("GOOGLE: email " + acct.getEmail());
            }
            catch (Exception e)
            {
                AdUtils.log("GOOGLE Login failed " + e);
                mMessageHandler.sendEmptyMessage(14);
                return;
            }

            // The token passed on is the ID token; the server auth code is never read here.
            LoginObject login = new LoginObject(token, email, id);

            AdUtils.log("GOOGLE Login success");

            Message msg = new Message();
            msg.what = 13;
            msg.obj = login;
            mMessageHandler.sendMessage(msg);
        }
        else
        {
            AdUtils.log("GOOGLE Login failed " + result.getStatus());
            mMessageHandler.sendEmptyMessage(14);
        }
    }
}
