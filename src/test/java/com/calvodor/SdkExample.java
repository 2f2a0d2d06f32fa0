/*
 * Runs the SDK end to end against the CloudServer set up from sdk.json. It inits the SDK with a
 * message callback, handles one pushed message and its acknowledgement, runs a full audio meeting,
 * then unInits and tries an init with a wrong password. Every callback goes through print, and
 * each step waits on the shared event list for the callback it expects before moving on. The
 * finally block unInits the SDK and stops the server even when a step throws.
 */
package com.calvodor;

import com.calvodor.multiVoice.RKCloudMeetingMuteType;
import com.calvodor.multiVoice.RKCloudMeetingType;
import com.calvodor.multiVoice.RKCloudVMRslType;
import com.calvodor.multiVoice.impl.RKCloudMeetingManagerImpl;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.stubs.CloudServer;
import com.elnoren.mobile.Examples;
import com.zaldavia.jni.impl.ZaldaViaSipJni;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK example: its public calls against the stand-in servers, printing each callback and what
 * it received.
 */
public class SdkExample {

    /**
     * Copy-on-write, so callbacks can add events while wait conditions iterate over the list.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    static void print(String event) {
        events.add(event);
        System.out.println(event);
    }

    /**
     * Labels both init outcomes with a name, so later waits can match one particular init attempt.
     */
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

    /** The meeting part: an empty room id, then a room dialled, synced, joined, muted and hung up. */
    static void meeting(JSONObject example) throws Exception {
        RKCloudMeetingManagerImpl meeting = RKCloudMeetingManagerImpl.getInnerInstance();
        meeting.init();
        RKCloudMeetingStateCallBack callBack = new RKCloudMeetingStateCallBack() {
            @Override
            public void onCallStateCallback(int callState, int reason) {
                print("onCallStateCallback(" + callState + ", " + reason + ")");
            }

            @Override
            public void onConfStateSYNCallBack() {
                print("onConfStateSYNCallBack: attendees " + meeting.getAttendeeInfos().keySet());
            }

            @Override
            public void onConfMemberStateChangeCallBack(String account, int state) {
                print("onConfMemberStateChangeCallBack(" + account + ", " + state + ")");
            }
        };
        // Tries the empty room id first; the test suite shows it reported as state 4 with reason
        // 3, after which the real dial goes ahead.
        meeting.dial("", RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        String room = example.getString("room");
        meeting.dial(room, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        Examples.waitFor(() -> events.contains("onCallStateCallback(3, 4000)"));
        // Runs 600 ms of work posted to Robolectric's main looper, which this example drives by
        // hand, before waiting for the attendee sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Examples.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onConfStateSYNCallBack")));
        String attendee = example.getString("attendee");
        // The engine knows the conference by CloudServer.ROOM_PREFIX followed by the room id.
        ZaldaViaSipJni.attendeeJoins(CloudServer.ROOM_PREFIX + room, attendee);
        Examples.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onConfMemberStateChangeCallBack(" + attendee)));
        meeting.mute(true, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_AUDIO);
        // Mute shows up as a member-state callback with state 4.
        Examples.waitFor(() -> events.stream().anyMatch(e -> e.endsWith(", 4)")));
        print("attendees: " + meeting.getAttendeeInfos().keySet() + ", meeting state " + meeting.getMeetingInfo().getCallState());
        meeting.hangup();
        Examples.waitFor(() -> events.contains("onCallStateCallback(4, 0)"));
        meeting.unInit();
    }

    public static void run() throws Exception {
        JSONObject example = Examples.json("sdk.json");
        CloudServer server = Examples.cloud(example);
        String user = example.getString("user");
        try {
            // Registers the callback for the message ptype from sdk.json before init, so the
            // message queued later is delivered to it.
            RKCloud.setMessageCallBack(example.getJSONObject("message").getInt("ptype"),
                    (ArrayList<String> messages) -> print("onMessageReceive " + messages));
            RKCloudImpl.init(RuntimeEnvironment.getApplication(), user, example.getJSONObject("accounts").getString(user),
                    initCallBack(user));
            // Waits until the server sees the user's uid connected over LPS.
            Examples.waitFor(() -> server.lps.isConnected(CloudServer.uidOf(user)));
            print("LPS connected: " + server.lps.isConnected(CloudServer.uidOf(user)));

            JSONObject message = example.getJSONObject("message");
            server.queueMessage(user, message.getInt("ptype"), message);
            Examples.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onMessageReceive")));
            // Delivery alone is not enough: the server must also have recorded the acknowledged
            // serial for the user.
            Examples.waitFor(() -> server.acked.containsKey(user));
            print("server acknowledged serial " + server.acked.get(user));

            meeting(example.getJSONObject("meeting"));

            RKCloudImpl.unInit();
            print("unInit: isSDKInitSuccess = " + RKCloud.isSDKInitSuccess());
            RKCloudImpl.init(RuntimeEnvironment.getApplication(), user, example.getString("wrongPassword"),
                    initCallBack(user + " (wrong password)"));
            // Both init callbacks carry the "wrong password" label, so this waits for either
            // outcome, and print shows which one came.
            Examples.waitFor(() -> events.stream().anyMatch(e -> e.contains("wrong password")));
        } finally {
            // Runs after the second init as well, so the SDK ends uninitialised and the server
            // stopped whatever happened.
            RKCloudImpl.unInit();
            server.stop();
        }
    }
}
