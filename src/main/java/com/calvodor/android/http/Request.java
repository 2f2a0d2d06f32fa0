package com.calvodor.android.http;

import com.calvodor.android.http.listener.HttpCallback;

import org.apache.http.HttpHost;

/**
 * A request run by a {@link RequestTask}, as {@link com.calvodor.sdkbase.Request}, answered through
 * its own {@link HttpCallback}.
 */
public class Request extends com.calvodor.sdkbase.Request {

    public HttpCallback mHttpCallback;

    public Request(int type, HttpHost host, String url) {
        super(type, host, url);
    }
}
