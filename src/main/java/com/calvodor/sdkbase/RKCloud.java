package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.http.BaseHttpManager;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import org.apache.http.HttpHost;

import java.util.ArrayList;

/**
 * The SDK's public face, handing on to {@link RKCloudImpl}.
 */
public class RKCloud {

    /** Receives the messages of one type (ptype). */
    public interface MessageCallBack {
        void onMessageReceive(ArrayList<String> messages);
    }

    public static Context getContext() {
        return RKCloudImpl.context;
    }

    public static boolean isSDKInitSuccess() {
        return RKCloudImpl.isSDKInitSuccess();
    }

    public static HttpHost getAPIHost() {
        return RKCloudImpl.getAPIHost();
    }

    public static String getUserName() {
        return RKCloudImpl.getUserName();
    }

    public static String getPwd() {
        return RKCloudImpl.getPwd();
    }

    public static void setMessageCallBack(int type, MessageCallBack callBack) {
        RKCloudImpl.setMessageCallBack(type, callBack);
    }

    /** Runs a meeting request off the caller's thread and answers its callback, unless it was cancelled. */
    public static void multiVoiceRequest(Request request) {
        BaseHttpManager.getInstance().execute(request);
    }
}
