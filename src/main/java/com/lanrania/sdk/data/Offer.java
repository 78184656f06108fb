/*
 * Holds an offer's name, status and interstitial ad, and writes them into an Android Parcel and
 * reads them back so an offer can be passed between components.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Offer implements Parcelable {

	public String name;
	int status;
	public Interstitial interstitialAd;

	public Offer() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(status);
		out.writeParcelable(interstitialAd, flags);
	}

	public static final Parcelable.Creator CREATOR = new OfferCreator();

	/**
	 * Reads the fields in the same order that writeToParcel writes them, so changing one order
	 * without the other would misread the fields after it.
	 */
	public Offer(Parcel in) {
		name = in.readString();
		status = in.readInt();
		interstitialAd = (Interstitial) in.readParcelable(Interstitial.class.getClassLoader());
	}
}
