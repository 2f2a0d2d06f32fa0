package com.calvodor.sdkbase.impl;

/**
 * The types of the SDK base's requests.
 */
public class BaseHttpRequestType {
    public static final int BASE_GET_PROFILE = 1;
    public static final int BASE_UPDATE_PROFILE = 2;
    public static final int BASE_GET_MESSAGE = 3;
    public static final int BASE_ACK_MESSAGE = 4;
}
