// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Sign-In, not served
// by Maven Central as a usable jar), reached as Auth.GoogleSignInApi. Reads the sign-in screen's
// answer (see GoogleSignInClient): an answer naming an account signs that account in with the
// requested scopes; no answer, or one without an account, is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInApi {
    public Intent getSignInIntent(com.google.android.gms.common.api.GoogleApiClient client) {
        return GoogleSignIn.getClient(client.getActivity(), client.getOptions(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API)).getSignInIntent();
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra("authAccount");
        if (name == null) {
            return new GoogleSignInResult(null);
        }
        Set<Scope> scopes = new LinkedHashSet<Scope>();
        String[] uris = data.getStringArrayExtra("scopes");
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name, scopes);
        account.mIdToken = data.getStringExtra("idToken");
        account.mEmail = data.getStringExtra("email");
        GoogleSignIn.store(account);
        return new GoogleSignInResult(account);
    }
}
