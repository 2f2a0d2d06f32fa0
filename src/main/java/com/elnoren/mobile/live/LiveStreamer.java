/*
 * Broadcasts a live from the camera: a preview surface with a title-then-state line, a status line
 * and a filter strip at the bottom. startLive registers this view with the shared
 * LiveStreamManager2, gives its streamer the push URL and preview surface, and starts the camera
 * preview. The streamer's onInitDone then starts pushing when asked to. Once the stream starts,
 * the state line reads pushing, the live's status is requested and the push listener is told. The
 * previewing and recording flags live in the manager, not in this view.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnoren.mobile.R;
import com.ksyun.media.streamer.kit.KSYStreamer;

/**
 * The broadcaster's side of a live: previews the camera and pushes to the live's push URL through
 * {@link LiveStreamManager2}, with the filter strip below, and once pushing shows its live's status.
 */
public class LiveStreamer extends FrameLayout implements StreamerListener, LiveStatusListener {

	private final SurfaceView preview;
	private final TextView stateView;
	private final TextView statusView;
	private OnPushListener onPushListener;
	private LiveParams liveParams;
	/**
	 * Chosen per startLive; when false, onInitDone does not push, so only the preview runs.
	 */
	private boolean need2Play;

	public LiveStreamer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		preview = new SurfaceView(context);
		addView(preview);
		stateView = new TextView(context);
		stateView.setTextColor(Color.WHITE);
		addView(stateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		statusView = new TextView(context);
		statusView.setTextColor(Color.WHITE);
		addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		LiveFilterView filterView = new LiveFilterView(context);
		// The filter list is set up for landscape when the device is landscape at construction.
		filterView.setupAdapter(context,
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		addView(filterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setOnPushListener(OnPushListener listener) {
		this.onPushListener = listener;
	}

	/** Starts the camera preview; with need2Play the stream is pushed as soon as the streamer is ready. */
	public void startLive(LiveParams liveParams, String videoTitle, boolean need2Play) {
		this.liveParams = liveParams;
		this.need2Play = need2Play;
		stateView.setText(videoTitle);
		LiveStreamManager2 manager = LiveStreamManager2.getInstance();
		manager.initStreamer(getContext());
		manager.addListener(this);
		manager.addStatusListener(this);
		KSYStreamer streamer = manager.getStreamer();
		streamer.setUrl(liveParams.getPushUrl());
		// resumeLive is reused to start the preview, so a preview already running is not
		// restarted.
		streamer.setDisplayPreview(preview);
		resumeLive();
	}

	public void resumeLive() {
		LiveStreamManager2 manager = LiveStreamManager2.getInstance();
		if (!manager.isPreviewing()) {
			manager.getStreamer().startCameraPreview();
			manager.setPreviewing(true);
		}
	}

	public void pauseLive() {
		LiveStreamManager2 manager = LiveStreamManager2.getInstance();
		// Stops unconditionally; resumeLive checks the previewing flag to start it again.
		manager.getStreamer().stopCameraPreview();
		manager.setPreviewing(false);
	}

	public void destroyLive() {
		LiveStreamManager2 manager = LiveStreamManager2.getInstance();
		// The stream stops before the listeners are removed and the manager released.
		manager.getStreamer().stopStream();
		manager.removeListener(this);
		manager.removeStatusListener(this);
		manager.release();
		if (onPushListener != null) {
			onPushListener.onPushStop(liveParams);
		}
	}

	public boolean handleBack() {
		return false;
	}

	@Override
	public void onInitDone() {
		LiveStreamManager2 manager = LiveStreamManager2.getInstance();
		// Skips pushing when already recording, so a repeated init does not start a second stream.
		if (need2Play && !manager.isRecording()) {
			manager.getStreamer().startStream();
		}
	}

	@Override
	public void onStreamStarted() {
		// Recording is set here, on the streamer's report, not when startStream is called.
		LiveStreamManager2.getInstance().setRecording(true);
		stateView.setText(R.string.live_pushing);
		LiveStreamManager2.getInstance().requestLiveStatus(liveParams.getStreamName(), liveParams.getVdoid());
		if (onPushListener != null) {
			onPushListener.onPushStart(liveParams);
		}
	}

	@Override
	public void onStreamError() {
		LiveStreamManager2.getInstance().setRecording(false);
		stateView.setText(R.string.live_push_failed);
	}

	@Override
	public void onPermissionError(int what, String tips) {
		stateView.setText(tips);
	}

	@Override
	public void onCameraServerDied() {
		// Clearing previewing lets the next resumeLive restart the camera preview.
		LiveStreamManager2.getInstance().setPreviewing(false);
	}

	@Override
	public void onLiveStatus(String streamName, int liveStatus) {
		if (liveParams != null && streamName.equals(liveParams.getStreamName())) {
			statusView.setText(getResources().getString(R.string.live_status, liveStatus));
		}
	}
}
