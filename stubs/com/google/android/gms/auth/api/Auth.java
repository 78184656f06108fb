// Stand-in for com.google.android.gms.auth.api.Auth (Google Sign-In, not served by Maven Central
// as a usable jar): the entry point to GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
