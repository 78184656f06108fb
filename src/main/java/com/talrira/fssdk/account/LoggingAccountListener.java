/*
 * An AccountListener that logs the four login callbacks (cancelled, error, success, logout) as one
 * line each through AccountManager.log, and ignores the data, friend, event and friend-request
 * callbacks.
 */
package com.talrira.fssdk.account;

import com.talrira.fssdk.account.AccountManager.AccountEvent;
import com.talrira.fssdk.account.AccountManager.AccountID;
import com.talrira.fssdk.account.AccountManager.DataSlotType;

class LoggingAccountListener implements AccountListener {
    final AccountManager accountManager;

    LoggingAccountListener(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public void onDataRead(DataSlotType type, int slot, String guid, String data) {

    }

    @Override
    public void onDataWrite(boolean success) {

    }

    @Override
    public void onFriendDataRead(DataSlotType type, int page, String[] friendIDs, String[] data) {

    }

    @Override
    public void onEvent(AccountEvent event) {

    }

    @Override
    public void onLoginCancelled(AccountID accountID) {
        AccountManager.log(accountID + " Login cancelled");
    }

    @Override
    public void onLoginError(AccountID accountID, int errorCode) {
        // Only the account kind is logged, not errorCode. AccountManager.log writes nothing after
        // disableLogging has been called.
        AccountManager.log(accountID + " Login Error");
    }

    @Override
    public void onLoginSuccess(AccountID accountID, int token) {
        // AccountManager passes a NOTIFICATION_ code such as NOTIFICATION_LOGGED_IN in this
        // parameter, but the message leaves it out.
        AccountManager.log(accountID + " Login success");
    }

    @Override
    public void onLogout(AccountID accountID) {
        AccountManager.log(accountID + " Logout");
    }

    @Override
    public void onReadFriendRequests(String[] guids) {

    }
}
