package com.talrira.fssdk.account;

/** One cloud-save slot; it counts as updated once data has been set. */
public class DataStorageItem {
    private String mData = "";
    private boolean mIsUpdated = false;

    public void setData(String data) {
        mData = data;
        mIsUpdated = true;
    }

    public String getData() {
        return mData;
    }

    public boolean getIsUpdated() {
        return mIsUpdated;
    }
}
