/*
 * A plain holder behind RKCloudMeetingInfo: its package-private fields are set from within this
 * package, and the getters only return them.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingInfo;

public class RKCloudMeetingInfoImpl implements RKCloudMeetingInfo {
	int callState;
	String extension;
	int meetingType;

	@Override
	public int getCallState() {
		return callState;
	}

	@Override
	public String getExtension() {
		return extension;
	}

	@Override
	public int getMeetingType() {
		return meetingType;
	}
}
