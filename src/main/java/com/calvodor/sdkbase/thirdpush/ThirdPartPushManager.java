package com.calvodor.sdkbase.thirdpush;

import android.content.Context;
import android.text.TextUtils;

/**
 * Chooses the third-party push service: Huawei's once its app id is set, else none.
 */
public class ThirdPartPushManager {

    /** A third-party push service. */
    public interface ThirdPush {
        void requestToken();

        void stopPush(String token);

        void startPush();

        void pause();

        void resume();

        void clearNotification(Context con);
    }

    private static String huaweiAppId;
    private static String miPushAppId;
    private static String miPushAppKey;

    public static void setHuaweiAppId(String appId) {
        huaweiAppId = appId;
    }

    public static void setMiPushAppIdAndAppKey(String appId, String appKey) {
        miPushAppId = appId;
        miPushAppKey = appKey;
    }

    public static ThirdPush getPush() {
        return TextUtils.isEmpty(huaweiAppId) ? new SimplePush() : new HuaweiPush(huaweiAppId);
    }
}
