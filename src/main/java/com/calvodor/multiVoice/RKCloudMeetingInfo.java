package com.calvodor.multiVoice;

/**
 * A meeting in progress: its call state, extension and type.
 */
public interface RKCloudMeetingInfo {
	int getCallState();

	String getExtension();

	int getMeetingType();
}
