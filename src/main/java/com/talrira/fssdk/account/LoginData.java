/*
 * Holds the login state for the three account kinds and mirrors each value through Utils under
 * fixed keys. readLoginData reloads everything from those keys, and each setter writes its key and
 * its field together. The setLoggedIn methods also choose the primary account from the flags of
 * the other accounts and store it as an int. clearLoginData resets one account's tokens and flag
 * and so also changes the primary account.
 */
package com.talrira.fssdk.account;

import android.app.Activity;

public class LoginData
{
    /**
     * These ints are what gets stored under primary_account; getAccountIDByInt and
     * getAccountIntByID must keep the same mapping or saved values will load as the wrong account.
     */
    private static final int ACCOUNT_NOT_CONNECTED = 0;
    private static final int ACCOUNT_TALRIRA = 1;
    private static final int ACCOUNT_FACEBOOK = 2;
    private static final int ACCOUNT_GOOGLE = 3;
    private String mToken;
    private String mBid;
    private String mEmail;
    private String mGlobalGuid;
    private String mFacebookToken;
    private String mGoogleIDToken;
    private String mGoogleServerAuthCode;
    private boolean mLoggedInTalrira;
    private boolean mLoggedInFacebook;
    private boolean mLoggedInGoogle;
    private AccountManager.AccountID mPrimaryAccount;

    private Activity mActivity;
    private String mFacebookID;

    public LoginData(Activity activity)
    {
        mActivity = activity;
        readLoginData();
    }

    /**
     * Missing keys load as empty strings and unset flags load as false, so a fresh install starts
     * with no primary account. Calling this again replaces every field with the stored values.
     */
    public void readLoginData()
    {
        AccountManager.log("activity " + mActivity);

        mEmail = Utils.getValueString(mActivity, "email", "");
        mToken = Utils.getValueString(mActivity, "token", "");
        mBid = Utils.getValueString(mActivity, "bid", "");
        mGlobalGuid = Utils.getValueString(mActivity, "global_guid", "");
        mFacebookToken = Utils.getValueString(mActivity, "fbtoken", "");
        mFacebookID = Utils.getValueString(mActivity, "fbidtoken", "");
        mGoogleIDToken = Utils.getValueString(mActivity, "googleidtoken", "");
        mGoogleServerAuthCode = Utils.getValueString(mActivity, "googleserverauthcode", "");
        mLoggedInFacebook = Utils.getValueInt(mActivity, "logged_in_facebook", 0) != 0;
        mLoggedInTalrira = Utils.getValueInt(mActivity, "logged_in_talrira", 0) != 0;
        mLoggedInGoogle = Utils.getValueInt(mActivity, "logged_in_google", 0) != 0;
        mPrimaryAccount = getAccountIDByInt(Utils.getValueInt(mActivity, "primary_account", ACCOUNT_NOT_CONNECTED));
        AccountManager.log("Login data read "
                + mEmail + " \n"
                + mBid + " \n"
                + mGlobalGuid);
    }

    /**
     * There is no default case, so any stored int other than 1, 2 or 3 loads as null, the same as
     * not connected.
     */
    private AccountManager.AccountID getAccountIDByInt(int primaryaccount)
    {
        AccountManager.AccountID id = null;
        switch(primaryaccount)
        {
            case ACCOUNT_NOT_CONNECTED: id = null; break;
            case ACCOUNT_FACEBOOK: id = AccountManager.AccountID.FACEBOOK; break;
            case ACCOUNT_GOOGLE: id = AccountManager.AccountID.GOOGLE; break;
            case ACCOUNT_TALRIRA: id = AccountManager.AccountID.TALRIRA; break;
        }
        return id;
    }

    /**
     * A null id stores as ACCOUNT_NOT_CONNECTED, so saving null and reading it back gives null
     * again.
     */
    private int getAccountIntByID(AccountManager.AccountID id)
    {
        int accountInt = ACCOUNT_NOT_CONNECTED;
        if(id != null)
        {
            switch (id)
            {
                case TALRIRA:
                    accountInt = ACCOUNT_TALRIRA;
                    break;
                case FACEBOOK:
                    accountInt = ACCOUNT_FACEBOOK;
                    break;
                case GOOGLE:
                    accountInt = ACCOUNT_GOOGLE;
                    break;
            }
        }
        return accountInt;
    }

    public AccountManager.AccountID getPrimaryAccount()
    {
        return mPrimaryAccount;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getBid()
    {
        return mBid;
    }

    public String getGlobalGuid()
    {
        return mGlobalGuid;
    }

    public String getFacebookToken()
    {
        return mFacebookToken;
    }

    public String getGoogleIDToken()
    {
        return mGoogleIDToken;
    }

    public String getGoogleServerAuthCode()
    {
        return mGoogleServerAuthCode;
    }

    public boolean getLoggedInTalrira()
    {
        return mLoggedInTalrira;
    }

    public boolean getLoggedInFacebook()
    {
        return mLoggedInFacebook;
    }

    public boolean getLoggedInGoogle()
    {
        return mLoggedInGoogle;
    }

    /**
     * The primary choice reads only the other two flags. Logging in makes Facebook primary only
     * when neither other is logged in; otherwise Google wins, then the TALRIRA one. Example:
     * with Google logged in, setLoggedInFacebook(true) keeps Google primary. On logout the
     * remaining account takes over, or null if none.
     */
    public void setLoggedInFacebook(boolean value)
    {
        if(value == true && getLoggedInTalrira() == false && getLoggedInGoogle() == false)
        {
            setPrimaryAccount(AccountManager.AccountID.FACEBOOK);
        }
        else if(getLoggedInGoogle())
        {
            setPrimaryAccount(AccountManager.AccountID.GOOGLE);
        }
        else if(getLoggedInTalrira())
        {
            setPrimaryAccount(AccountManager.AccountID.TALRIRA);
        }
        else
        {
            setPrimaryAccount(null);
        }
        Utils.setValue(mActivity, "logged_in_facebook", value ? "1" : "0");
        mLoggedInFacebook = value;
    }

    public void setLoggedInTalrira(boolean value)
    {
        // Same rule as the Facebook setter, with Facebook checked before Google. Example: logging
        // out of TALRIRA while both others are logged in leaves Facebook primary.
        if(value == true && getLoggedInFacebook() == false && getLoggedInGoogle() == false)
        {
            setPrimaryAccount(AccountManager.AccountID.TALRIRA);
        }
        else if(getLoggedInFacebook())
        {
            setPrimaryAccount(AccountManager.AccountID.FACEBOOK);
        }
        else if(getLoggedInGoogle())
        {
            setPrimaryAccount(AccountManager.AccountID.GOOGLE);
        }
        else
        {
            setPrimaryAccount(null);
        }
        Utils.setValue(mActivity, "logged_in_talrira", value ? "1" : "0");
        mLoggedInTalrira = value;
    }

    public void setLoggedInGoogle(boolean value)
    {
        // This is the only setter that also reads mPrimaryAccount. Example: Facebook logged in but
        // no primary yet, so logging into Google makes Google primary. Once a primary exists, a
        // Facebook login keeps Facebook primary.
        if(value == true && mPrimaryAccount == null)
        {
            setPrimaryAccount(AccountManager.AccountID.GOOGLE);
        }
        else if(value == true && getLoggedInTalrira() == false && getLoggedInFacebook() == false)
        {
            setPrimaryAccount(AccountManager.AccountID.GOOGLE);
        }
        else if(getLoggedInFacebook())
        {
            setPrimaryAccount(AccountManager.AccountID.FACEBOOK);
        }
        else if(getLoggedInTalrira())
        {
            setPrimaryAccount(AccountManager.AccountID.TALRIRA);
        }
        else
        {
            setPrimaryAccount(null);
        }
        // The flag is written after the primary is chosen. That order is harmless because the
        // choice never reads this account's own flag.
        Utils.setValue(mActivity, "logged_in_google", value ? "1" : "0");
        mLoggedInGoogle = value;
    }

    private void setPrimaryAccount(AccountManager.AccountID primaryAccount)
    {
        AccountManager.log("Primary account changed to " + primaryAccount);
        mPrimaryAccount = primaryAccount;
        // Stored as the decimal string of the int, for example "3" for Google.
        Utils.setValue(mActivity, "primary_account", "" + getAccountIntByID(primaryAccount));
    }

    public void setEmail(String value)
    {
        Utils.setValue(mActivity, "email", value);
        mEmail = value;
    }

    public void setToken(String value)
    {
        Utils.setValue(mActivity, "token", value);
        mToken = value;
    }

    public void setBid(String value)
    {
        Utils.setValue(mActivity, "bid", value);
        mBid = value;
    }

    public void setGlobalGuid(String value)
    {
        Utils.setValue(mActivity, "global_guid", value);
        mGlobalGuid = value;
    }

    public void setFacebookToken(String value)
    {
        Utils.setValue(mActivity, "fbtoken", value);
        mFacebookToken = value;
    }

    public void setGoogleIDToken(String value)
    {
        Utils.setValue(mActivity, "googleidtoken", value);
        mGoogleIDToken = value;
    }

    public void setGoogleServerAuthCode(String value)
    {
        Utils.setValue(mActivity, "googleserverauthcode", value);
        mGoogleServerAuthCode = value;
    }

    public void setFacebookID(String fbIDToken)
    {
        Utils.setValue(mActivity, "fbidtoken", fbIDToken);
        mFacebookID = fbIDToken;
    }

    public String getFacebookID()
    {
        return mFacebookID;
    }

    /**
     * Only the named account is reset. The TALRIRA case clears email, Facebook clears its token
     * but keeps the stored Facebook id, and Google clears both of its tokens. A null or other id
     * changes nothing, and token, bid and global guid are never touched.
     */
    public void clearLoginData(AccountManager.AccountID id)
    {
        if(id == AccountManager.AccountID.TALRIRA)
        {
            setEmail("");
            setLoggedInTalrira(false);
        }
        else if(id == AccountManager.AccountID.FACEBOOK)
        {
            // Writes the same key and field that setFacebookToken("") would.
            Utils.setValue(mActivity, "fbtoken", "");
            mFacebookToken = "";
            setLoggedInFacebook(false);
        }
        else if(id == AccountManager.AccountID.GOOGLE)
        {
            setGoogleIDToken("");
            setGoogleServerAuthCode("");
            setLoggedInGoogle(false);
        }
    }
}
