package com.calvodor.android.http;

/**
 * The result of a request, as {@link com.calvodor.sdkbase.Result}.
 */
public class Result extends com.calvodor.sdkbase.Result {
    public Result(int type) {
        super(type);
    }
}
