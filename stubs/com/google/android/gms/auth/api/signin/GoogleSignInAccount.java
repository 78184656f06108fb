// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In, not
// served by Maven Central as a usable jar): a signed-in player's account and the scopes it granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String mName;
    private final Set<Scope> mGrantedScopes;

    GoogleSignInAccount(String name, Set<Scope> grantedScopes) {
        mName = name;
        mGrantedScopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(grantedScopes));
    }

    /** The account name the player signed in with; it keys the player's Play Games data. */
    public String getId() {
        return mName;
    }

    /** Set from the sign-in screen's extras "idToken" and "email" (GoogleSignInApi). */
    String mIdToken, mEmail;

    public String getIdToken() { return mIdToken; }

    public String getEmail() { return mEmail; }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }
}
