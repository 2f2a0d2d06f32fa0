package com.calvodor.sdkbase.interfaces;

/**
 * Receives the messages that users define themselves.
 */
public interface RKCloudReceivedUserDefinedMsgCallBack {
}
