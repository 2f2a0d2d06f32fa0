package com.elnoren.mobile.live;

/**
 * Hears the pushing side of a live: started, stopped, its window changed.
 */
public interface OnPushListener {
	void onPushStart(LiveParams liveParams);

	void onPushStop(LiveParams liveParams);

	void onPushWindowChanged(WindowStyle windowStyle, int frontRear, int display);
}
