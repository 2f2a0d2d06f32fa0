package com.elnoren.mobile.live;

/**
 * What a classroom hears of the broadcaster's window.
 */
public interface ClassRoomLiveCallback {
	void onWindowChanged(WindowStyle windowStyle, int frontRear, int display);
}
