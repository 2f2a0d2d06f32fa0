/*
 * Parcelable holder of a live's replay URL, sent across as one string.
 */
package com.elnoren.mobile.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address of a live's replay.
 */
public class ReplayUrl implements Parcelable {

	private String url;

	public ReplayUrl(String url) {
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

	public static final Creator<ReplayUrl> CREATOR = new Creator<ReplayUrl>() {
		@Override
		public ReplayUrl createFromParcel(Parcel in) {
			// Pairs with writeToParcel: one string in, one string out, with null kept as null.
			return new ReplayUrl(in.readString());
		}

		@Override
		public ReplayUrl[] newArray(int size) {
			return new ReplayUrl[size];
		}
	};
}
