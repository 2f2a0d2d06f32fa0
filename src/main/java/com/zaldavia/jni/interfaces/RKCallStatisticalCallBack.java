package com.zaldavia.jni.interfaces;

import org.webrtc.StatsReport;

/**
 * Receives the statistics of the call's media.
 */
public interface RKCallStatisticalCallBack {
    void onStatisticalDataReciver(StatsReport[] reports);
}
