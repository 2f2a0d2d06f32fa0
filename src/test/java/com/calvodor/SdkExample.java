package com.calvodor;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.stubs.CloudServer;
import com.elnoren.mobile.Examples;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK example: its public calls against the stand-in servers, printing each callback and what
 * it received.
 */
public class SdkExample {

    static final List<String> events = new CopyOnWriteArrayList<>();

    static void print(String event) {
        events.add(event);
        System.out.println(event);
    }

    static InitCallBack initCallBack(String name) {
        return new InitCallBack() {
            @Override
            public void onSuccess() {
                print("init " + name + ": onSuccess");
            }

            @Override
            public void onFail(int errorCode) {
                print("init " + name + ": onFail(" + errorCode + ")");
            }
        };
    }

    public static void run() throws Exception {
        JSONObject example = Examples.json("sdk.json");
        CloudServer server = Examples.cloud(example);
        String user = example.getString("user");
        try {
            RKCloud.setMessageCallBack(example.getJSONObject("message").getInt("ptype"),
                    (ArrayList<String> messages) -> print("onMessageReceive " + messages));
            RKCloudImpl.init(RuntimeEnvironment.getApplication(), user, example.getJSONObject("accounts").getString(user),
                    initCallBack(user));
            Examples.waitFor(() -> server.lps.isConnected(CloudServer.uidOf(user)));
            print("LPS connected: " + server.lps.isConnected(CloudServer.uidOf(user)));

            JSONObject message = example.getJSONObject("message");
            server.queueMessage(user, message.getInt("ptype"), message);
            Examples.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onMessageReceive")));
            Examples.waitFor(() -> server.acked.containsKey(user));
            print("server acknowledged serial " + server.acked.get(user));

            RKCloudImpl.unInit();
            print("unInit: isSDKInitSuccess = " + RKCloud.isSDKInitSuccess());
            RKCloudImpl.init(RuntimeEnvironment.getApplication(), user, example.getString("wrongPassword"),
                    initCallBack(user + " (wrong password)"));
            Examples.waitFor(() -> events.stream().anyMatch(e -> e.contains("wrong password")));
        } finally {
            RKCloudImpl.unInit();
            server.stop();
        }
    }
}
