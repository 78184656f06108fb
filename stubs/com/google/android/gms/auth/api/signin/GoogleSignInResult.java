// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Sign-In, not
// served by Maven Central as a usable jar): the outcome of the sign-in screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    public com.google.android.gms.common.api.Status getStatus() {
        return new com.google.android.gms.common.api.Status(isSuccess() ? 0 : 12501);
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
