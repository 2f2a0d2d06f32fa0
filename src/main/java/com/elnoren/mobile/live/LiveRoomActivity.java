package com.elnoren.mobile.live;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.android.common.BaseActivity;
import com.elnoren.mobile.R;

import java.util.Locale;

/**
 * A live room: the live ("liveParams", pushed when it is the signed-in user's own, else played)
 * above its chat and introduction ("type"). It times the live for the chat's time tags, and a full
 * screen live hides the chat.
 */
public class LiveRoomActivity extends BaseActivity implements LiveCallback, LiveChatFragment.DanMuTimeProvider {

	private LiveController liveController;
	private View chatContainer;
	/** When the live started, on the elapsed-realtime clock; 0 while no live runs. */
	private long liveStartTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_room);
		LiveParams liveParams = getIntent().getParcelableExtra("liveParams");
		liveController = (LiveController) findViewById(R.id.live_controller);
		liveController.setOnLiveCallback(this);
		chatContainer = findViewById(R.id.live_chat_container);
		LiveChatFragment chatFragment = new LiveChatFragment();
		chatFragment.setDanMuTimeProvider(this);
		Bundle args = new Bundle();
		args.putParcelable("liveParams", liveParams);
		args.putInt("type", getIntent().getIntExtra("type", 0));
		chatFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.live_chat_container, chatFragment).commitNow();
		try {
			liveController.startLive(liveParams, liveParams.getLiveTitle(), true);
		} catch (LiveException e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			liveController.onResume2();
		} catch (LiveException e) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		try {
			liveController.onPause2();
		} catch (LiveException e) {
			finish();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			liveController.onDestroy2();
		} catch (LiveException e) {
			// the live was never started: nothing to stop
		}
		super.onDestroy();
	}

	@Override
	public void onPushStart(LiveParams liveParams) {
		onLiveStart();
	}

	@Override
	public void onPushStop(LiveParams liveParams) {
		liveStartTime = 0;
	}

	@Override
	public void onPushWindowChanged(WindowStyle windowStyle, int frontRear, int display) {
		onWindowChanged(windowStyle);
	}

	@Override
	public void onPullStart(LiveParams liveParams, String title) {
		onLiveStart();
	}

	@Override
	public void onPullStop(LiveParams liveParams) {
		liveStartTime = 0;
	}

	@Override
	public void onPullWindowChanged(WindowStyle windowStyle, int frontRear, int display) {
		onWindowChanged(windowStyle);
	}

	@Override
	public void onPlaybackStateChanged(boolean paused, int seekValue, int currentPosition) {
	}

	/** A new pull link is reported as a start too: the live runs on from its first start. */
	private void onLiveStart() {
		if (liveStartTime == 0) {
			liveStartTime = SystemClock.elapsedRealtime();
		}
	}

	private void onWindowChanged(WindowStyle windowStyle) {
		if (windowStyle == WindowStyle.FULL_SCREEN) {
			chatContainer.setVisibility(View.GONE);
		} else if (windowStyle == WindowStyle.NORMAL) {
			chatContainer.setVisibility(View.VISIBLE);
		}
	}

	/** How long the live has been running, as mm:ss; empty while no live runs. */
	@Override
	public String getDanMuTime2() {
		if (liveStartTime == 0) {
			return "";
		}
		long seconds = (SystemClock.elapsedRealtime() - liveStartTime) / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onBackPressed() {
		try {
			if (liveController.onBack2()) {
				return;
			}
		} catch (LiveException e) {
			// the live was never started: leave as usual
		}
		super.onBackPressed();
	}
}
