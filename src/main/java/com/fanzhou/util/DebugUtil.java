/*
 * Logs a debug message tagged with the simple class name of the context passed in.
 */
package com.fanzhou.util;

import android.content.Context;
import android.util.Log;

public class DebugUtil {

    public static void log(Context context, String message) {
        Log.d(context.getClass().getSimpleName(), message);
    }
}
