package com.calvodor.sdkbase;

/**
 * Answers a {@link Request}.
 */
public interface HttpCallback {
    void onThreadProgress(Progress progress);

    void onThreadResponse(Result result);
}
