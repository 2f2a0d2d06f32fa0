package com.calvodor.sdkbase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a request. Its code is the server's ("code" in the JSON body, 0 for success), or the
 * SDK's own when no body could be read: 1 network or other failure, 2 protocol failure, 3 unreadable
 * body, 4 HTTP 404. The HTTP code is -1 when the server could not be reached.
 */
public class Result {

    public final int type;
    public String requesterId;
    public int arg0;
    public int arg1;
    public Object obj;
    private int resultCode;
    private String jsonResult;
    private int httpCode = -1;

    public Result(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    /** Keeps the body and takes the server's code from it; a body that is no JSON object gives 3. */
    public void setJsonResult(String json) {
        this.jsonResult = json;
        try {
            resultCode = new JSONObject(json).optInt("code", 0);
        } catch (JSONException e) {
            resultCode = 3;
        }
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
