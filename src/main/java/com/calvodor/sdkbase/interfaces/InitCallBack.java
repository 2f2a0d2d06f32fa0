package com.calvodor.sdkbase.interfaces;

/**
 * The answer to an init: success, or the error code (3 bad input, 1 network, 1001 wrong password,
 * 1003 unknown account, 1004 banned account).
 */
public interface InitCallBack {
    void onSuccess();

    void onFail(int errorCode);
}
