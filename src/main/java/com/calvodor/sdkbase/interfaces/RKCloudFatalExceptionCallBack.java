package com.calvodor.sdkbase.interfaces;

/**
 * Told once when the account can no longer be used (1: refused session, 2: banned) and the SDK was
 * uninitialised.
 */
public interface RKCloudFatalExceptionCallBack {
    void onRKCloudFatalException(int errorCode);
}
