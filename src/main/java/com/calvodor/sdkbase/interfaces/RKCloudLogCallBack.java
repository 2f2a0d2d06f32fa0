package com.calvodor.sdkbase.interfaces;

/**
 * Receives the SDK's log lines.
 */
public interface RKCloudLogCallBack {
    void onLog(int level, String tag, String content);
}
