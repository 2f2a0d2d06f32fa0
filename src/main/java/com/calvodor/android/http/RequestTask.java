/*
 * Sends one form POST over HttpURLConnection and fills in a Result. run wraps perform for a
 * Request from this package and answers that request's callback. perform is static and generic, so
 * callers such as BaseHttpManager reuse it with sdkbase requests and their own Result types.
 */
package com.calvodor.android.http;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs one request and answers its callback, unless it was cancelled meanwhile.
 */
public class RequestTask implements Runnable {

    private final Request request;

    public RequestTask(Request request) {
        this.request = request;
    }

    @Override
    public void run() {
        Result result = perform(request, new Result(request.type));
        // Reads this class's own mHttpCallback, which hides the base Request's field of the same
        // name.
        if (!request.isCanceled() && request.mHttpCallback != null) {
            request.mHttpCallback.onThreadResponse(result);
        }
    }

    /**
     * Posts the request's parameters, form-encoded, to its host and path. The result gets the HTTP
     * code (-1 when the server can't be reached, with result code 1), the body on 200 (and the
     * server's code from it), code 4 on 404 and 1 on any other status; and what the request carries
     * back.
     */
    public static <R extends com.calvodor.sdkbase.Result> R perform(com.calvodor.sdkbase.Request request, R result) {
        // These are copied first, so even a failed request carries the caller's tags back.
        result.requesterId = request.requesterId;
        result.arg0 = request.arg0;
        result.arg1 = request.arg1;
        result.obj = request.obj;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs come in HashMap iteration order, and null values become empty: {a="x y",
            // b=null} gives a=x+y&b= or b=&a=x+y.
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request.host.toURI() + request.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                // Any IOException from here on ends in the catch, even after the code was stored,
                // and the catch resets the HTTP code to -1.
                int code = connection.getResponseCode();
                result.setHttpCode(code);
                if (code == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        result.setJsonResult(read(in));
                    }
                } else {
                    result.setResultCode(code == HttpURLConnection.HTTP_NOT_FOUND ? 4 : 1);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result.setHttpCode(-1);
            result.setResultCode(1);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The bytes are gathered before decoding, so a UTF-8 character split across two 4096-byte
        // reads stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
