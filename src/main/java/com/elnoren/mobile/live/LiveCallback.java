/*
 * Callbacks from a LiveController to its screen: push and pull start and stop, window changes with
 * camera side and display, and the playback pause state with position.
 */
package com.elnoren.mobile.live;

/**
 * What a {@link LiveController} tells the screen that holds it.
 */
public interface LiveCallback {
	void onPushStart(LiveParams liveParams);

	void onPushStop(LiveParams liveParams);

	void onPushWindowChanged(WindowStyle windowStyle, int frontRear, int display);

	void onPullStart(LiveParams liveParams, String title);

	void onPullStop(LiveParams liveParams);

	void onPullWindowChanged(WindowStyle windowStyle, int frontRear, int display);

	void onPlaybackStateChanged(boolean paused, int seekValue, int currentPosition);
}
