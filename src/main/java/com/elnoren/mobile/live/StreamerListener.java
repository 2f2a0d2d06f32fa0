/*
 * Streamer events: ready, pushing, push error, permission error, camera died.
 */
package com.elnoren.mobile.live;

public interface StreamerListener {
	void onInitDone();

	void onStreamStarted();

	void onStreamError();

	void onPermissionError(int what, String tips);

	void onCameraServerDied();
}
