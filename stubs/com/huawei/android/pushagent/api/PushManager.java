package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the Huawei push service (a device service, not rebuilt): requestToken issues a new
 * token and hands it to the app as the registration broadcast; the enable calls are recorded.
 */
public class PushManager {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "device_token";

    /** The last settings of the enable calls. */
    public static volatile boolean receiveNotifyMsg;
    public static volatile boolean receiveNormalMsg;

    public static void requestToken(Context context) {
        context.sendBroadcast(new Intent(ACTION_TOKEN).setPackage(context.getPackageName())
                .putExtra(EXTRA_TOKEN, "hw-" + UUID.randomUUID()));
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
        receiveNotifyMsg = enable;
    }

    public static void enableReceiveNormalMsg(Context context, boolean enable) {
        receiveNormalMsg = enable;
    }
}
