package com.calvodor.multiVoice.util;

import android.media.AudioManager;

public class MeetingAudioUtils {

	/** The audio mode of a meeting: voice communication. */
	public static int getAudioMode() {
		return AudioManager.MODE_IN_COMMUNICATION;
	}
}
