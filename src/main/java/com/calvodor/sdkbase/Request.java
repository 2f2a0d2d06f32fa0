package com.calvodor.sdkbase;

import org.apache.http.HttpHost;

import java.util.HashMap;

/**
 * A request to a server: its type, the host and path it goes to, its form parameters, and what its
 * {@link Result} carries back (requesterId, arg0, arg1, obj).
 */
public class Request {

    public enum Method {
        POST
    }

    public final int type;
    public HttpHost host;
    public String url;
    public HashMap<String, String> params = new HashMap<>();
    public Method method = Method.POST;
    public String requesterId;
    public int arg0;
    public int arg1;
    public Object obj;
    public HttpCallback mHttpCallback;
    private volatile boolean canceled;

    public Request(int type, HttpHost host, String url) {
        this.type = type;
        this.host = host;
        this.url = url;
    }

    /** Drops the answer of this request if it has not come yet. */
    public void cancelRequest() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
