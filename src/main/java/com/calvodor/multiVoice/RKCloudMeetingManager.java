package com.calvodor.multiVoice;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;

import org.webrtc.SurfaceViewRenderer;

import java.util.Map;

/**
 * The meeting manager: dial a room, see its attendees and state, mute, hang up, and show video.
 */
public abstract class RKCloudMeetingManager {

	/**
	 * Dials the room. The callback hears the call states (2 dialing, 3 active, 4 ended with its
	 * reason), the attendee syncs and each attendee's changes.
	 */
	public abstract void dial(String uiRoomId, RKCloudMeetingType meetingType, RKCloudVMRslType vmMeetingRsl,
			RKCloudMeetingStateCallBack callStateCallBack);

	/** Seconds since the meeting became active, 0 without a meeting. */
	public abstract long getMeetingProgressTime();

	/** The attendees by account, empty without a meeting. */
	public abstract Map<String, RKCloudMeetingUserBean> getAttendeeInfos();

	/** The meeting in progress, or null. */
	public abstract RKCloudMeetingInfo getMeetingInfo();

	public abstract void hangup();

	public abstract void mute(boolean status, RKCloudMeetingMuteType type);

	public abstract void setVideoQuality(RKVMVideoQuality videoQuality);

	/** Switches to the camera and gives the camera in use. */
	public abstract int setCamera(RKMeetingCameraDevice device);

	public abstract SurfaceViewRenderer getRemoteRenderer();
}
