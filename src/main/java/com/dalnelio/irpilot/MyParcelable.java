/*
 * Wraps one String so it can travel in an Intent: writeToParcel writes it and the private Parcel
 * constructor, reached through CREATOR, reads it back in the same one-field order.
 */
package com.dalnelio.irpilot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one String, the chosen file path or database entry, back from FileExplorer and
 * DbExplorer to MainActivity as the "name_of_extra" extra of the result.
 */
public class MyParcelable implements Parcelable {
	private String mData;

	public MyParcelable(String mData) {
		this.mData = mData;
	}

	private MyParcelable(Parcel in) {
		mData = in.readString();
	}

	public String getMdata() {
		return mData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mData);
	}

	/**
	 * Android looks this field up by its name when unparcelling, so it must stay public, static
	 * and named CREATOR.
	 */
	public static final Parcelable.Creator<MyParcelable> CREATOR = new Parcelable.Creator<MyParcelable>() {
		public MyParcelable createFromParcel(Parcel in) {
			return new MyParcelable(in);
		}

		public MyParcelable[] newArray(int size) {
			return new MyParcelable[size];
		}
	};
}
