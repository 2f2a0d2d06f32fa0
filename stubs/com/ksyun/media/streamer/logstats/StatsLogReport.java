package com.ksyun.media.streamer.logstats;

/**
 * Stand-in for the KSY streamer's stats report: the listener of its log lines.
 */
public class StatsLogReport {

    public interface OnLogEventListener {
        void onLogEvent(StringBuilder singleLogContent);
    }
}
