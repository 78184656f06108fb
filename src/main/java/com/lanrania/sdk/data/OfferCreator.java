/*
 * Rebuilds each Offer through Offer's own Parcel constructor, and makes arrays whose slots start
 * null.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/** Offer.CREATOR. */
public class OfferCreator implements Parcelable.Creator<Offer> {
    public Offer createFromParcel(Parcel in) { return new Offer(in); }

    public Offer[] newArray(int size) { return new Offer[size]; }
}
