/*
 * Plays a live as a viewer on a surface with a title overlay and a status line. startLive
 * registers this view with the shared LiveStreamManager, points its player at the pull link and
 * prepares it asynchronously. onPrepared then starts playback, marks the manager playing, reports
 * the view and tells the pull listener. pauseLive and resumeLive toggle playback through a local
 * paused flag, and destroyLive unregisters this view and releases the manager.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.login.LoginManager;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

/**
 * A viewer's side of a live: plays its pull link through {@link LiveStreamManager}, asks the live's
 * status and reports the view once playing starts and again on each resume.
 */
public class LivePlayer extends FrameLayout implements LivePlayerListener, LiveStatusListener {

	private final SurfaceView surface;
	private final TextView titleView;
	private final TextView statusView;
	private OnPullListener onPullListener;
	/**
	 * Null until startLive; the status callback checks it before comparing stream names.
	 */
	private LiveParams liveParams;
	private String title;
	/**
	 * Set only by pauseLive, so resumeLive restarts playback only after this view paused it, not
	 * after buffering or an error.
	 */
	private boolean paused;

	public LivePlayer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		surface = new SurfaceView(context);
		addView(surface);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		statusView = new TextView(context);
		statusView.setTextColor(Color.WHITE);
		addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
	}

	public void setOnPullListener(OnPullListener listener) {
		this.onPullListener = listener;
	}

	public void startLive(LiveParams liveParams, String title) {
		this.liveParams = liveParams;
		this.title = title;
		titleView.setText(title);
		// init and the listeners come before prepareAsync, since onPrepared is the call that
		// starts playback.
		LiveStreamManager manager = LiveStreamManager.getInstance();
		manager.init(getContext());
		manager.addPlayerListener(this);
		manager.addStatusListener(this);
		manager.setLiveInfo(new LiveInfo(liveParams, title));
		KSYMediaPlayer player = manager.getPlayer();
		player.setDisplay(surface.getHolder());
		player.setDataSource(liveParams.getPullUrl().getUrl());
		player.prepareAsync();
		// The status answer arrives later through onLiveStatus.
		manager.requestLiveStatus(liveParams.getStreamName(), liveParams.getVdoid());
	}

	public void resumeLive() {
		LiveStreamManager manager = LiveStreamManager.getInstance();
		if (paused) {
			paused = false;
			manager.getPlayer().start();
			manager.setPlaying(true);
			reportView();
			if (onPullListener != null) {
				// 0 is passed as the seek value both here and on pause.
				onPullListener.onPlaybackStateChanged(false, 0, manager.getPlayer().getCurrentPosition());
			}
		}
	}

	public void pauseLive() {
		LiveStreamManager manager = LiveStreamManager.getInstance();
		// Does nothing when the manager is not playing, so paused stays false and a later resume
		// is a no-op.
		if (manager.isPlaying()) {
			paused = true;
			manager.getPlayer().pause();
			manager.setPlaying(false);
			if (onPullListener != null) {
				onPullListener.onPlaybackStateChanged(true, 0, manager.getPlayer().getCurrentPosition());
			}
		}
	}

	public void destroyLive() {
		LiveStreamManager manager = LiveStreamManager.getInstance();
		manager.removePlayerListener(this);
		manager.removeStatusListener(this);
		manager.release();
		if (onPullListener != null) {
			onPullListener.onPullStop(liveParams);
		}
	}

	public boolean handleBack() {
		// Never consumes back; the caller handles it.
		return false;
	}

	private void reportView() {
		// Reported with the signed-in user and the live's stream name and vdoid; called on first
		// play and on each resume.
		LiveStreamManager.getInstance().reportView(LoginManager.getInstance(getContext()).getCurrentUser(),
				liveParams.getStreamName(), liveParams.getVdoid());
	}

	@Override
	public void onPrepared() {
		LiveStreamManager manager = LiveStreamManager.getInstance();
		manager.getPlayer().start();
		manager.setPlaying(true);
		reportView();
		if (onPullListener != null) {
			onPullListener.onPullStart(liveParams, title);
		}
	}

	@Override
	public void onCompletion() {
		// Clearing playing makes a pauseLive after the end do nothing.
		LiveStreamManager.getInstance().setPlaying(false);
		statusView.setText(R.string.live_ended);
		if (onPullListener != null) {
			onPullListener.onPullStop(liveParams);
		}
	}

	@Override
	public void onError() {
		LiveStreamManager.getInstance().setPlaying(false);
		statusView.setText(R.string.live_play_failed);
	}

	@Override
	public void onBufferingStart() {
		LiveStreamManager.getInstance().setBuffering(true);
	}

	@Override
	public void onBufferingEnd() {
		LiveStreamManager.getInstance().setBuffering(false);
	}

	@Override
	public void onReloading() {
		LiveStreamManager.getInstance().setReloading(true);
	}

	@Override
	public void onReloadSucceed() {
		LiveStreamManager.getInstance().setReloading(false);
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen) {
	}

	@Override
	public void onLiveStatus(String streamName, int liveStatus) {
		// Ignores answers for other streams and any that arrive before startLive.
		if (liveParams != null && streamName.equals(liveParams.getStreamName())) {
			statusView.setText(getResources().getString(R.string.live_status, liveStatus));
		}
	}
}
