// Stand-in for com.facebook.login.LoginResult (Facebook Android SDK login).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mToken;

    /**
     * Token only; the SDK's result also carries the recently granted and denied permission sets.
     */
    LoginResult(AccessToken token) { mToken = token; }

    public AccessToken getAccessToken() { return mToken; }

    public String toString() { return "LoginResult{user " + mToken.getUserId() + "}"; }
}
