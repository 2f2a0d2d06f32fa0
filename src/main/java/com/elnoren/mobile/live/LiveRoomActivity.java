package com.elnoren.mobile.live;

import android.os.Bundle;

import com.android.common.BaseActivity;
import com.elnoren.mobile.R;

/**
 * A live room: the live ("liveParams", pushed when it is the signed-in user's own, else played)
 * above its chat and introduction ("type").
 */
public class LiveRoomActivity extends BaseActivity {

	private LiveController liveController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_room);
		LiveParams liveParams = getIntent().getParcelableExtra("liveParams");
		liveController = (LiveController) findViewById(R.id.live_controller);
		LiveChatFragment chatFragment = new LiveChatFragment();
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
