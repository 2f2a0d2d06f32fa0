/*
 * Hosts one live session inside a RelativeLayout. At startLive it adds either a LiveStreamer
 * child, when the stream's puid matches the logged-in user's puid, or a LivePlayer child. Each
 * child is created lazily and registers this controller as its push or pull listener. The
 * onResume2, onPause2, onDestroy2 and onBack2 methods forward to whichever child startLive picked,
 * and each throws LiveException if startLive has never run. Events from the child come back
 * through the listener methods and go on to the optional LiveCallback; push window changes also
 * reach the ClassRoomLiveCallback.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.elnoren.mobile.login.LoginManager;
import com.elnoren.mobile.user.UserInfo;
import com.fanzhou.util.StringUtil;

public class LiveController extends RelativeLayout implements OnPushListener, OnPullListener {
	private Context context;
	/**
	 * Only startLive sets this, and nothing here clears it; it is the gate every lifecycle method
	 * checks first.
	 */
	private boolean started;
	private LiveStreamer streamer;
	private LivePlayer player;
	/**
	 * Only startLive sets this, and it decides which child every later lifecycle call reaches.
	 */
	private boolean isSelfLive;
	private LiveCallback liveCallback;
	private ClassRoomLiveCallback classRoomLiveCallback;

	public LiveController(Context context) {
		super(context);
		setContext(context);
	}

	public LiveController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public LiveController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Builds and attaches the streamer at most once, so repeated startLive calls reuse the same
	 * child view. The listener is set before the streamer starts, so its first push event already
	 * reaches this controller.
	 */
	private void ensureStreamer() {
		if (streamer == null) {
			streamer = new LiveStreamer(context);
			streamer.setOnPushListener(this);
			this.addView(streamer);
		}
	}

	private void ensurePlayer() {
		if (player == null) {
			player = new LivePlayer(context);
			player.setOnPullListener(this);
			this.addView(player);
		}
	}

	/**
	 * A null params object is rejected before started or isSelfLive change. The videoTitle reaches
	 * both children, but need2Play is used only on the streamer side.
	 */
	public void startLive(LiveParams liveParams, String videoTitle, boolean need2Play) throws LiveException {
		if (liveParams == null) {
			throw new LiveException("liveParams instance is null");
		}
		// This is set before the child's startLive runs, so it stays true even if that call
		// throws.
		started = true;
		// the current user pushes their own stream, everyone else pulls it
		isSelfLive = isSelf(liveParams);
		if (isSelfLive) {
			ensureStreamer();
			streamer.startLive(liveParams, videoTitle, need2Play);
		} else {
			ensurePlayer();
			player.startLive(liveParams, videoTitle);
		}
	}

	public void onResume2() throws LiveException {
		if (!started) {
			throw new LiveException("onStart() must be invoked before onResume()");
		}
		if (isSelfLive) {
			streamer.resumeLive();
		} else {
			player.resumeLive();
		}
	}

	public void onPause2() throws LiveException {
		if (!started) {
			throw new LiveException("onStart() must be invoked before onPause()");
		}
		if (isSelfLive) {
			streamer.pauseLive();
		} else {
			player.pauseLive();
		}
	}

	/**
	 * Removing the child and clearing the reference makes the next startLive build and add a new
	 * one.
	 */
	public void onDestroy2() throws LiveException {
		// The started and isSelfLive flags are left as they are here; only the child view and its
		// reference are dropped.
		if (!started) {
			throw new LiveException("onStart() must be invoked before onDestroy()");
		}
		if (isSelfLive) {
			streamer.destroyLive();
			removeView(streamer);
			streamer = null;
		} else {
			player.destroyLive();
			removeView(player);
			player = null;
		}
	}

	/**
	 * Returns exactly what the active child's handleBack reports.
	 */
	public boolean onBack2() throws LiveException {
		if (!started) {
			throw new LiveException("onStart() must be invoked before onBack()");
		}
		boolean consumed;
		if (isSelfLive) {
			consumed = streamer.handleBack();
		} else {
			consumed = player.handleBack();
		}
		return consumed;
	}

	@Override
	public void onPushStart(LiveParams liveParams) {
		if (liveCallback != null) {
			liveCallback.onPushStart(liveParams);
		}
	}

	@Override
	public void onPushStop(LiveParams liveParams) {
		if (liveCallback != null) {
			liveCallback.onPushStop(liveParams);
		}
	}

	@Override
	public void onPushWindowChanged(WindowStyle windowStyle, int frontRear, int display) {
		if (liveCallback != null) {
			liveCallback.onPushWindowChanged(windowStyle, frontRear, display);
		}
		// Only push window changes reach the classroom callback; pull window changes go to
		// liveCallback alone.
		if (classRoomLiveCallback != null) {
			classRoomLiveCallback.onWindowChanged(windowStyle, frontRear, display);
		}
	}

	@Override
	public void onPullStart(LiveParams liveParams, String title) {
		if (liveCallback != null) {
			liveCallback.onPullStart(liveParams, title);
		}
	}

	@Override
	public void onPullStop(LiveParams liveParams) {
		if (liveCallback != null) {
			liveCallback.onPullStop(liveParams);
		}
	}

	@Override
	public void onPullWindowChanged(WindowStyle windowStyle, int frontRear, int display) {
		if (liveCallback != null) {
			liveCallback.onPullWindowChanged(windowStyle, frontRear, display);
		}
	}

	/**
	 * A changed pull URL is reported to the callback as onPullStart, with the video string passed
	 * in the title argument.
	 */
	@Override
	public void onPullUrlChanged(LiveParams liveParams, String video) {
		if (liveCallback != null) {
			liveCallback.onPullStart(liveParams, video);
		}
	}

	@Override
	public void onPlaybackStateChanged(boolean paused, int seekValue, int currentPosition) {
		if (liveCallback != null) {
			liveCallback.onPlaybackStateChanged(paused, seekValue, currentPosition);
		}
	}

	public void setOnLiveCallback(LiveCallback callback) {
		this.liveCallback = callback;
	}

	public void setOnClassRoomLiveCallback(ClassRoomLiveCallback callback) {
		this.classRoomLiveCallback = callback;
	}

	/**
	 * Turns the stream owner's int puid into a decimal string by concatenation, so 42 becomes
	 * "42". It then compares that string with the logged-in user's puid through
	 * StringUtil.isEqual, reading the user from LoginManager on every call.
	 */
	public boolean isSelf(LiveParams liveParams) {
		UserInfo me = LoginManager.getInstance(getContext()).getUserInfo();
		return StringUtil.isEqual("" + liveParams.getPuid(), me.getPuid());
	}

	/**
	 * Returns null before startLive picks the streamer and after onDestroy2 removes it;
	 * getLivePlayer behaves the same way on the pull side.
	 */
	public LiveStreamer getLiveStreamer() {
		return streamer;
	}

	public LivePlayer getLivePlayer() {
		return player;
	}
}
