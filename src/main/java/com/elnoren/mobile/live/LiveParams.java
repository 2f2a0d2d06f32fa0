/*
 * Carries everything needed to push or play one live stream, including its URLs, owner id, display
 * names, titles and state codes, and is passed between components as a Parcelable. A Parcel holds
 * no field names, so writeToParcel and the Parcel constructor must list the fields in exactly the
 * same order. Equality and hashing use only streamName and vdoid, so two instances for the same
 * stream are equal whatever their other fields hold.
 */
package com.elnoren.mobile.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveParams implements Parcelable {

	private String streamName;
	private String vdoid;
	private String pushUrl;

	/**
	 * Stored as an int. LiveController.isSelf turns it into a string to compare it with the
	 * logged-in user's id.
	 */
	private int puid;
	private String iconUrl;
	private String userName;
	private String viewerName;
	private PullLinks pullUrl;

	private int type;
	private ReplayUrl downUrl;

	private int liveState;
	/**
	 * A new instance starts at Integer.MIN_VALUE instead of 0. The parcel writes and reads it as a
	 * plain int, so the value survives a round trip unchanged.
	 */
	private int chatRoomId = Integer.MIN_VALUE;
	private int modeType;

	private String liveTitle;
	private String liveIntroduce;
	private int livestatus;
	private String source;

	public LiveParams() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match writeToParcel field for field; modeType comes before chatRoomId in
	 * both, unlike their declaration order. Each nested Parcelable is read with its own class's
	 * loader so that its CREATOR can be found.
	 */
	protected LiveParams(Parcel in) {
		streamName = in.readString();
		vdoid = in.readString();
		pushUrl = in.readString();
		puid = in.readInt();
		iconUrl = in.readString();
		userName = in.readString();
		viewerName = in.readString();
		pullUrl = in.readParcelable(PullLinks.class.getClassLoader());
		type = in.readInt();
		downUrl = in.readParcelable(ReplayUrl.class.getClassLoader());
		liveState = in.readInt();
		modeType = in.readInt();
		chatRoomId = in.readInt();
		liveTitle = in.readString();
		liveIntroduce = in.readString();
		livestatus = in.readInt();
		source = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.streamName);
		dest.writeString(this.vdoid);
		dest.writeString(this.pushUrl);
		dest.writeInt(this.puid);
		dest.writeString(this.iconUrl);
		dest.writeString(this.userName);
		dest.writeString(this.viewerName);
		// The incoming flags are passed on unchanged to the nested PullLinks and ReplayUrl.
		dest.writeParcelable(this.pullUrl, flags);
		dest.writeInt(this.type);
		dest.writeParcelable(this.downUrl, flags);
		dest.writeInt(this.liveState);
		dest.writeInt(this.modeType);
		dest.writeInt(this.chatRoomId);
		dest.writeString(this.liveTitle);
		dest.writeString(this.liveIntroduce);
		dest.writeInt(this.livestatus);
		dest.writeString(this.source);
	}

	public static final Creator<LiveParams> CREATOR = new Creator<LiveParams>() {
		public LiveParams createFromParcel(Parcel source) {
			return new LiveParams(source);
		}

		public LiveParams[] newArray(int size) {
			return new LiveParams[size];
		}
	};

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

	public String getPushUrl() {
		return pushUrl;
	}

	public void setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
	}

	public int getPuid() {
		return puid;
	}

	public void setPuid(int puid) {
		this.puid = puid;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getViewerName() {
		return viewerName;
	}

	public void setViewerName(String viewerName) {
		this.viewerName = viewerName;
	}

	public PullLinks getPullUrl() {
		return pullUrl;
	}

	public void setPullUrl(PullLinks pullUrl) {
		this.pullUrl = pullUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ReplayUrl getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(ReplayUrl downUrl) {
		this.downUrl = downUrl;
	}

	public int getLiveState() {
		return liveState;
	}

	public void setLiveState(int liveState) {
		this.liveState = liveState;
	}

	public int getModeType() {
		return modeType;
	}

	public void setModeType(int modeType) {
		this.modeType = modeType;
	}

	public int getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(int chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public String getLiveTitle() {
		return liveTitle;
	}

	public void setLiveTitle(String liveTitle) {
		this.liveTitle = liveTitle;
	}

	public String getLiveIntroduce() {
		return liveIntroduce;
	}

	public void setLiveIntroduce(String liveIntroduce) {
		this.liveIntroduce = liveIntroduce;
	}

	public int getLivestatus() {
		return livestatus;
	}

	public void setLivestatus(int livestatus) {
		this.livestatus = livestatus;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass means an instance of a subclass never equals a plain LiveParams.
		// Unlike LiveId, a null field here equals only null, so null and "" differ.
		if (o == null || getClass() != o.getClass()) return false;

		LiveParams that = (LiveParams) o;

		if (streamName != null ? !streamName.equals(that.streamName) : that.streamName != null) return false;
		return vdoid != null ? vdoid.equals(that.vdoid) : that.vdoid == null;

	}

	@Override
	public int hashCode() {
		// Example: with both fields null, result is first 31 and then 31 * 31 = 961. Equal
		// instances have equal fields, so they always produce the same hash.
		int result = 31 + (streamName != null ? streamName.hashCode() : 0);
		result = 31 * result + (vdoid != null ? vdoid.hashCode() : 0);
		return result;
	}
}
