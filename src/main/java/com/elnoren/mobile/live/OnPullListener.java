package com.elnoren.mobile.live;

/**
 * Hears the playing side of a live: started, stopped, its window, its URL and its playback state.
 */
public interface OnPullListener {
	void onPullStart(LiveParams liveParams, String title);

	void onPullStop(LiveParams liveParams);

	void onPullWindowChanged(WindowStyle windowStyle, int frontRear, int display);

	void onPullUrlChanged(LiveParams liveParams, String video);

	void onPlaybackStateChanged(boolean paused, int seekValue, int currentPosition);
}
