package com.elnoren.mobile.live;

/**
 * The live a player is playing, and its title.
 */
public class LiveInfo {
	private final LiveParams liveParams;
	private final String title;

	public LiveInfo(LiveParams liveParams, String title) {
		this.liveParams = liveParams;
		this.title = title;
	}

	public LiveParams getLiveParams() {
		return liveParams;
	}

	public String getTitle() {
		return title;
	}
}
