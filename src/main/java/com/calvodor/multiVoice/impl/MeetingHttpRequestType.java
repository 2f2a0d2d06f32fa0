package com.calvodor.multiVoice.impl;

/**
 * The types of the meeting's requests.
 */
public class MeetingHttpRequestType {
	public static final int MULTI_VOICE_GET_ROOM = 101;
	public static final int MULTI_VOICE_GET_ROOM_INFO = 102;
}
