/*
 * Implements ThirdPartPushManager.ThirdPush with every method empty, so a call through this class
 * has no effect.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

public class SimplePush implements ThirdPartPushManager.ThirdPush {

	@Override
	public void requestToken() {

	}

	@Override
	public void stopPush(String token) {

	}

	@Override
	public void startPush() {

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
