package com.talrira.fssdk.account;

/** A login provider. */
public interface IAccount {
    void logIn();
}
