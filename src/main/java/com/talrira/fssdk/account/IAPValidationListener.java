package com.talrira.fssdk.account;

/** Result of an in-app purchase validation. */
public interface IAPValidationListener {
    void onIapSuccess();

    void onIapFailed(String error);
}
