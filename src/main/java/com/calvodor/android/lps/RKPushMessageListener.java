package com.calvodor.android.lps;

/**
 * Hears the LPS connection of one type: its pushed messages, its authentication and its state.
 */
public interface RKPushMessageListener {
    void onReciveMessage(String type, String message);

    void onReciveAuthResult(String type, boolean result);

    void onConnectionChange(String type, ConnectState state);
}
