package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/** The interstitial of an offer; it carries no fields of its own. */
public class Interstitial implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Parcelable.Creator<Interstitial> CREATOR = new Parcelable.Creator<Interstitial>() {
        public Interstitial createFromParcel(Parcel in) { return new Interstitial(); }

        public Interstitial[] newArray(int size) { return new Interstitial[size]; }
    };
}
