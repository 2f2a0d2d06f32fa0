/*
 * Implements ThirdPartPushManager.ThirdPush on top of the Huawei PushManager API, always using
 * RKCloud.getContext() as the context. requestToken() asks PushManager for a token, and stopPush()
 * and startPush() turn off or on both notify and normal messages. pause(), resume() and
 * clearNotification() do nothing.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

import com.huawei.android.pushagent.api.PushManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

public class HuaweiPush implements ThirdPartPushManager.ThirdPush {

	private String TAG = getClass().getSimpleName();

	private final String appId;

	public HuaweiPush(String appId) {
		this.appId = appId;
	}

	@Override
	public void requestToken() {

		RKCloudLog.i(TAG, "______________requestToken____________________________");
		PushManager.requestToken(RKCloud.getContext());

	}

	@Override
	public void stopPush(String token) {

		// The token is only written to the log; both switches below change without it.
		RKCloudLog.i(TAG, "stopPush tocken = " + token);

		PushManager.enableReceiveNotifyMsg(RKCloud.getContext(), false);
		PushManager.enableReceiveNormalMsg(RKCloud.getContext(), false);

	}

	@Override
	public void startPush() {

		RKCloudLog.i(TAG, "startPush");

		PushManager.enableReceiveNotifyMsg(RKCloud.getContext(), true);
		PushManager.enableReceiveNormalMsg(RKCloud.getContext(), true);

	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void clearNotification(Context con) {
	}

}
