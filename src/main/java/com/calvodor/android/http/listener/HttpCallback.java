/*
 * Callbacks of this package's Request; RequestTask calls onThreadResponse on the thread running
 * it, unless the request was cancelled.
 */
package com.calvodor.android.http.listener;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Result;

/**
 * Answers a {@link com.calvodor.android.http.Request}.
 */
public interface HttpCallback {
    void onThreadProgress(Progress progress);

    void onThreadResponse(Result result);
}
