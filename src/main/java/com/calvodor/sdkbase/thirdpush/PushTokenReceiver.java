package com.calvodor.sdkbase.thirdpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvodor.sdkbase.impl.RKCloudImpl;

/**
 * Receives the token of the third-party push service and hands it to the SDK.
 */
public class PushTokenReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "device_token";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOKEN.equals(intent.getAction())) {
            RKCloudImpl.onReceiveToken(intent.getStringExtra(EXTRA_TOKEN));
        }
    }
}
