package com.calvodor.android.lps;

/**
 * The state of the LPS connection.
 */
public enum ConnectState {
    CONNECTING, CONNECTED, DISCONNECTED
}
