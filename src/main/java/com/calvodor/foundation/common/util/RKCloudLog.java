package com.calvodor.foundation.common.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The log of the SDK's libraries. In debug mode each line also goes to logcat; once a context is
 * set, each line is sent as the "action_remote_log" broadcast, which the SDK hands on to its own
 * log and the app's log callback.
 */
public class RKCloudLog {

    private static final String ACTION_LOG = "action_remote_log";
    private static final String KEY_LEVEL = "remote_log_key_level";
    private static final String KEY_TAG = "remote_log_key_tag";
    private static final String KEY_CONTENT = "remote_log_key_content";

    private static boolean debug;
    private static Context context;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    private static void log(int level, String tag, String msg) {
        if (debug) {
            Log.println(level, tag, msg);
        }
        Context c = context;
        if (c != null) {
            c.sendBroadcast(new Intent(ACTION_LOG).setPackage(c.getPackageName()).putExtra(KEY_LEVEL, level)
                    .putExtra(KEY_TAG, tag).putExtra(KEY_CONTENT, msg));
        }
    }
}
