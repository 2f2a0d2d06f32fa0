/*
 * Receives a live's status code for a given stream name.
 */
package com.elnoren.mobile.live;

public interface LiveStatusListener {
	void onLiveStatus(String streamName, int liveStatus);
}
