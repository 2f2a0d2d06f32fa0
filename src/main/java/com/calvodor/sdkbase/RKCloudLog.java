/*
 * A static logger in which every level method funnels into log. log checks RKCloudImpl's debug
 * mode on each call and reads the callback field once into a local, so that a concurrent
 * setRKCloudLogCallBack cannot null it between the check and the call. The callback runs on
 * whichever thread logged.
 */
package com.calvodor.sdkbase;

import android.util.Log;

import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

/**
 * The SDK's log: each line goes to logcat in debug mode, and to the app's {@link RKCloudLogCallBack}.
 */
public class RKCloudLog {

    private static RKCloudLogCallBack callBack;

    public static void setRKCloudLogCallBack(RKCloudLogCallBack logCallBack) {
        callBack = logCallBack;
    }

    public static void log(int level, String tag, String content) {
        if (RKCloudImpl.getDebugMode()) {
            Log.println(level, tag, content);
        }
        RKCloudLogCallBack c = callBack;
        if (c != null) {
            c.onLog(level, tag, content);
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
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

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * The stack trace follows a newline, so the callback receives the message and the trace as one
     * multi-line content.
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}
