/*
 * Parcelable holder of a live's pull URL, written and read as one string.
 */
package com.elnoren.mobile.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address a live is played from.
 */
public class PullLinks implements Parcelable {

	private String url;

	public PullLinks(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PullLinks> CREATOR = new Creator<PullLinks>() {
		@Override
		public PullLinks createFromParcel(Parcel in) {
			// Reads back the single string written by writeToParcel; a null URL comes back as
			// null.
			return new PullLinks(in.readString());
		}

		@Override
		public PullLinks[] newArray(int size) {
			return new PullLinks[size];
		}
	};
}
