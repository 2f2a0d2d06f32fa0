package com.calvodor.multiVoice.interfaces;

/**
 * Hears a meeting: its call state and reason, each attendee sync, and each attendee's change
 * (1 joined, 2 left, 3 unmuted, 4 muted).
 */
public interface RKCloudMeetingStateCallBack {
	void onCallStateCallback(int callState, int reason);

	void onConfStateSYNCallBack();

	void onConfMemberStateChangeCallBack(String account, int state);
}
