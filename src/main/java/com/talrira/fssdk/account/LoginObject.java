package com.talrira.fssdk.account;

/**
 * A message's obj from both the Facebook and Google sign-in paths; it carries token, email and id,
 * and the email may be null.
 */
public class LoginObject
{
    String mToken;
    String mEmail;
    String mTokenID;

    public LoginObject(String token, String email, String id)
    {
        mEmail = email;
        mToken = token;
        mTokenID = id;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getTokenID()
    {
        return mTokenID;
    }
}
