/*
 * The kinds of muting that RKCloudMeetingManager.mute takes along with its on/off status.
 */
package com.calvodor.multiVoice;

public enum RKCloudMeetingMuteType {
	MEETING_MUTE_TYPE_AUDIO, MEETING_MUTE_TYPE_VIDEO, MEETING_MUTE_TYPE_ALL
}
