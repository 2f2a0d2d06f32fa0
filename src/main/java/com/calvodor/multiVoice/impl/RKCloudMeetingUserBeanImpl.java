/*
 * A mutable attendee record behind RKCloudMeetingUserBean. The account and the mute flag go
 * through setters, while uid, role and state are public fields outside the interface.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;

public class RKCloudMeetingUserBeanImpl implements RKCloudMeetingUserBean {
	public String uid;
	public int role;
	public int state;
	private String attendeeAccount;
	private boolean mute;

	@Override
	public String getAttendeeAccount() {
		return attendeeAccount;
	}

	public void setAttendeeAccount(String attendeeAccount) {
		this.attendeeAccount = attendeeAccount;
	}

	@Override
	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
}
