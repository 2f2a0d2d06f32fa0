package com.calvodor.android.http;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP parameters every request of the SDK starts from.
 */
public class CommonHttpParams {

    private static final CommonHttpParams INSTANCE = new CommonHttpParams();

    public static CommonHttpParams getInstance() {
        return INSTANCE;
    }

    /** A new set of the common parameters, for one request to change as it needs. */
    public HttpParams getHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        return params;
    }
}
