// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In, not
// served by Maven Central as a usable jar). Silent sign-in succeeds when the account kept by
// GoogleSignIn has granted every scope of the options; otherwise the sign-in screen is needed.
// The sign-in screen is started with getSignInIntent (action
// "com.google.android.gms.auth.GOOGLE_SIGN_IN", extra "scopes": the requested scope URIs); it
// answers with that intent plus the extra "authAccount" (the account the player chose), or with
// no data when the player cancels.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (GoogleSignIn.hasPermissions(account, mOptions.getScopeArray())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new IllegalStateException("Sign-in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(null);
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        Scope[] scopes = mOptions.getScopeArray();
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra("scopes", uris);
        return intent;
    }
}
