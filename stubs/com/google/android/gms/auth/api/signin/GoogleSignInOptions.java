// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In, not
// served by Maven Central as a usable jar): the set of scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(new Scope("https://www.googleapis.com/auth/games_lite"));

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Scope("profile"));

    final Set<Scope> mScopes = new LinkedHashSet<Scope>();

    private GoogleSignInOptions(Scope... scopes) {
        for (Scope scope : scopes) {
            mScopes.add(scope);
        }
    }

    public Scope[] getScopeArray() {
        return mScopes.toArray(new Scope[0]);
    }

    public static final class Builder {
        private final GoogleSignInOptions mOptions = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions options) {
            mOptions.mScopes.addAll(options.mScopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mOptions.mScopes.add(scope);
            for (Scope s : scopes) {
                mOptions.mScopes.add(s);
            }
            return this;
        }

        public Builder requestEmail() { return requestScopes(new Scope("email")); }

        /** The sign-in screen answers with an ID token (and auth code) for this server client id. */
        public Builder requestIdToken(String serverClientId) { return this; }

        public Builder requestServerAuthCode(String serverClientId) { return this; }

        public GoogleSignInOptions build() {
            GoogleSignInOptions options = new GoogleSignInOptions();
            options.mScopes.addAll(mOptions.mScopes);
            return options;
        }
    }
}
