/*
 * Player events forwarded by LiveStreamManager: prepare, end, error, buffering, reload and video
 * size.
 */
package com.elnoren.mobile.live;

import com.ksyun.media.player.IMediaPlayer;

public interface LivePlayerListener {
	void onPrepared();

	void onCompletion();

	void onError();

	void onBufferingStart();

	void onBufferingEnd();

	void onReloading();

	void onReloadSucceed();

	void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen);
}
