// Stand-in for com.google.android.gms.auth.api.Auth (Google Sign-In, not served by Maven Central
// as a usable jar): the entry point to GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
    public static final com.google.android.gms.common.api.Api<com.google.android.gms.auth.api.signin.GoogleSignInOptions>
            GOOGLE_SIGN_IN_API = new com.google.android.gms.common.api.Api<com.google.android.gms.auth.api.signin.GoogleSignInOptions>();

    private Auth() {
    }
}
