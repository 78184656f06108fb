/*
 * Callbacks that the account code uses to report login, logout, cancel and error results, data
 * reads and writes, friend data, friend requests and other account events to the host.
 */
package com.talrira.fssdk.account;

public interface AccountListener
{
    public void onDataWrite(boolean success);
    public void onLoginSuccess(AccountManager.AccountID id, int user_id);
    public void onLoginError(AccountManager.AccountID id, int error);
    public void onLoginCancelled(AccountManager.AccountID id);
    public void onLogout(AccountManager.AccountID id);
    public void onEvent(AccountManager.AccountEvent event);
    public void onDataRead(AccountManager.DataSlotType type, int slot, String data, String rawData);
    public void onFriendDataRead(AccountManager.DataSlotType type, int slot, String[] data, String[] rawData);
    public void onReadFriendRequests(String[] rawData);
}
