/*
 * Shows a message to the user as a short toast.
 */
package com.fanzhou.util;

import android.content.Context;

public class MessageUtil {

    public static void show(Context context, String message) {
        ToastUtil.showToast(context, message);
    }
}
