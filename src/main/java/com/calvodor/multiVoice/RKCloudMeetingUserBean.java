package com.calvodor.multiVoice;

/**
 * An attendee of a meeting.
 */
public interface RKCloudMeetingUserBean {
	String getAttendeeAccount();

	boolean isMute();
}
