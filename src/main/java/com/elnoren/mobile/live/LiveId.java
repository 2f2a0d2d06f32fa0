/*
 * Identifies a live stream by its stream name and video id, and is passed between components as a
 * Parcelable. Two ids are equal when both fields match, with empty values treated as "". hashCode
 * skips empty fields so that it agrees with equals.
 */
package com.elnoren.mobile.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.fanzhou.util.StringUtil;

public class LiveId implements Parcelable {

	private String streamName;
	private String vdoid;

	public LiveId() {
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		// Any object that is not a LiveId, including null, gives false.
		if (o instanceof LiveId) {
			// empty values are compared as ""
			String streamName1 = this.getStreamName();
			streamName1 = StringUtil.isEmpty(streamName1) ? "" : streamName1;
			String streamName2 = ((LiveId) o).getStreamName();
			streamName2 = StringUtil.isEmpty(streamName2) ? "" : streamName2;
			boolean streamNameEqual = StringUtil.isEqual(streamName1, streamName2);
			String vdoid1 = this.getVdoid();
			vdoid1 = StringUtil.isEmpty(vdoid1) ? "" : vdoid1;
			String vdoid2 = ((LiveId) o).getVdoid();
			vdoid2 = StringUtil.isEmpty(vdoid2) ? "" : vdoid2;
			boolean vdoidEqual = StringUtil.isEqual(vdoid1, vdoid2);
			equal = streamNameEqual && vdoidEqual;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// The hash is the sum of the non-empty fields' hash codes. An id with both fields empty
		// hashes to 0, which fits equals treating all such ids as equal. Because the values are
		// summed, swapping streamName and vdoid gives the same hash.
		int hash = 0;
		if (!StringUtil.isEmpty(streamName)) {
			hash += streamName.hashCode();
		}
		if (!StringUtil.isEmpty(vdoid)) {
			hash += vdoid.hashCode();
		}
		return hash;
	}

	/**
	 * Reads fields in the order writeToParcel writes them: streamName, then vdoid.
	 */
	protected LiveId(Parcel in) {
		streamName = in.readString();
		vdoid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(streamName);
		parcel.writeString(vdoid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getVdoid() {
		return vdoid;
	}

	public void setVdoid(String vdoid) {
		this.vdoid = vdoid;
	}

	public static final Creator<LiveId> CREATOR = new Creator<LiveId>() {
		@Override
		public LiveId createFromParcel(Parcel in) {
			return new LiveId(in);
		}

		@Override
		public LiveId[] newArray(int size) {
			return new LiveId[size];
		}
	};
}
