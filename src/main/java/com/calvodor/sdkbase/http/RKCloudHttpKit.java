/*
 * Builds the SDK base's four requests and hands them on. The profile fetch goes to the root host,
 * while the profile update, message fetch and acknowledgement go to the API host, which setApiHost
 * fills from the profile's address and destroyClient clears. The kit is one lazily created
 * instance. Its root host is taken from RKCloudImpl when that instance is first made, or later
 * through setRootHost. Message fetches run through GetMessage, the rest through BaseHttpManager.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.impl.BaseHttpRequestType;
import com.calvodor.sdkbase.impl.GetMessage;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import org.apache.http.HttpHost;

import java.util.HashMap;

/**
 * The SDK base's requests: the profile from the root host, and its update, the message fetch and
 * its acknowledgement from the API host the profile names. Both hosts speak https.
 */
public class RKCloudHttpKit {

    private static final String SCHEME = "https";
    private static RKCloudHttpKit instance;

    private HttpHost rootHost;
    /**
     * Volatile, so a host set or cleared on one thread is seen by the threads that build requests.
     * It is null until setApiHost gets a valid address, and again after destroyClient.
     */
    private volatile HttpHost apiHost;

    private RKCloudHttpKit() {
        // If the root host is not yet known when the instance is first made, it stays null until
        // setRootHost is called.
        if (RKCloudImpl.rootHost != null) {
            setRootHost(RKCloudImpl.rootHost, RKCloudImpl.rootPort);
        }
    }

    public static synchronized RKCloudHttpKit getInstance() {
        if (instance == null) {
            instance = new RKCloudHttpKit();
        }
        return instance;
    }

    public void setRootHost(String host, int port) {
        rootHost = new HttpHost(host, port, SCHEME);
    }

    /** The API host as the profile gives it, "host:port"; an empty address clears it. */
    public void setApiHost(String address) {
        // The last colon splits host and port, so "host:8080" gives host "host" and port 8080. No
        // colon, or a leading one as in ":8080", clears the host. A colon with no number after it
        // makes parseInt throw NumberFormatException.
        int colon = address == null ? -1 : address.lastIndexOf(':');
        apiHost = colon <= 0 ? null
                : new HttpHost(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), SCHEME);
    }

    public HttpHost getApiHost() {
        return apiHost;
    }

    public void getProfile(String userName, String pwd, String kitPackage, String osName, String osVersion,
            String sdkVersion, String phoneModel, String phoneSN, String sdkType) {
        Request request = new Request(BaseHttpRequestType.BASE_GET_PROFILE, rootHost, "/3.0/getProfile.do");
        putProfile(request, userName, pwd, kitPackage, osName, osVersion, sdkVersion, phoneModel, phoneSN, sdkType);
        BaseHttpManager.getInstance().execute(request);
    }

    public void updateMyProfile(String session, String enterpriseKey, String userName, String pwd, String kitPackage,
            String osName, String osVersion, String sdkVersion, String phoneModel, String phoneSN, String sdkType,
            String token) {
        // apiHost may be null here, before a profile has been read or after destroyClient.
        Request request = new Request(BaseHttpRequestType.BASE_UPDATE_PROFILE, apiHost, "/3.0/updateProfile.do");
        putProfile(request, userName, pwd, kitPackage, osName, osVersion, sdkVersion, phoneModel, phoneSN, sdkType);
        request.params.put("ss", session);
        request.params.put("ek", enterpriseKey);
        // putProfile has to run first: it sets obj to a fresh HashMap, which the cast below relies
        // on. The token is kept there beside the user name and password.
        request.params.put("mid", token);
        ((HashMap<String, String>) request.obj).put("mid", token);
        BaseHttpManager.getInstance().execute(request);
    }

    private static void putProfile(Request request, String userName, String pwd, String kitPackage, String osName,
            String osVersion, String sdkVersion, String phoneModel, String phoneSN, String sdkType) {
        request.params.put("uname", userName);
        request.params.put("pwd", pwd);
        request.params.put("pkg", kitPackage);
        request.params.put("os", osName);
        request.params.put("osver", osVersion);
        request.params.put("sdkver", sdkVersion);
        request.params.put("model", phoneModel);
        request.params.put("sn", phoneSN);
        request.params.put("sdktype", sdkType);
        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("userName", userName);
        userInfo.put("pwd", pwd);
        request.obj = userInfo;
    }

    /** Fetches the next batch of messages, as many as the fetch's batch size. */
    public void getMessage() {
        GetMessage getMessage = GetMessage.getInstance(RKCloudImpl.context);
        Request request = new Request(BaseHttpRequestType.BASE_GET_MESSAGE, apiHost, "/3.0/getMessage.do");
        request.params.put("ss", RKCloudImpl.getSession());
        request.params.put("rows", String.valueOf(getMessage.getCountOfGetMessage()));
        getMessage.execute(request);
    }

    public void ackMessage(long serial) {
        Request request = new Request(BaseHttpRequestType.BASE_ACK_MESSAGE, apiHost, "/3.0/ackMessage.do");
        request.params.put("ss", RKCloudImpl.getSession());
        request.params.put("sl", String.valueOf(serial));
        BaseHttpManager.getInstance().execute(request);
    }

    /** Forgets the API host, so nothing more is sent for the account until the next profile. */
    public void destroyClient() {
        apiHost = null;
    }
}
