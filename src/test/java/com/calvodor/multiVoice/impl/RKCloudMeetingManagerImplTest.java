/*
 * Robolectric tests of the meeting manager running over the SDK, the call engine and a
 * CloudServer: dialling, attendee changes, input and state checks, request cancellation, failure
 * paths, video settings and statistics, and invitations. setUp inits the SDK for one account and
 * inits the manager. tearDown hangs up any call the engine still holds and resets the static
 * ZaldaViaSipJni switches, so tests do not leak into each other. Each callback is written to
 * events as a short string, which the tests wait for and compare.
 */
package com.calvodor.multiVoice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingMuteType;
import com.calvodor.multiVoice.RKCloudMeetingType;
import com.calvodor.multiVoice.RKCloudVMRslType;
import com.calvodor.multiVoice.RKMeetingCameraDevice;
import com.calvodor.multiVoice.RKVMVideoQuality;
import com.calvodor.multiVoice.dao.MeetingDao;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.stubs.CloudServer;
import com.elnoren.mobile.Examples;
import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.impl.ZaldaViaSipJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RKCloudMeetingManagerImplTest {

    /**
     * Room id that the tests dial; the engine's conference name is CloudServer.ROOM_PREFIX
     * followed by it.
     */
    private static final String ROOM = "2026";
    private CloudServer server;
    private RKCloudMeetingManagerImpl meeting;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records strings such as "state 3 4000" or an account followed by its state. A state callback
     * that runs off the main looper gets an extra suffix, so every exact state match also checks
     * delivery on the main thread.
     */
    private final RKCloudMeetingStateCallBack callBack = new RKCloudMeetingStateCallBack() {
        public void onCallStateCallback(int callState, int reason) {
            events.add("state " + callState + " " + reason + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        }

        public void onConfStateSYNCallBack() {
            events.add("sync " + meeting.getAttendeeInfos().keySet());
        }

        public void onConfMemberStateChangeCallBack(String account, int state) {
            events.add(account + " " + state);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Examples.cloud(Examples.json("sdk.json"));
        RKCloudImpl.init(RuntimeEnvironment.getApplication(), "alice", "secret-1", new com.calvodor.sdkbase.interfaces.InitCallBack() {
            public void onSuccess() {
                events.add("init");
            }

            public void onFail(int code) {
                events.add("init failed " + code);
            }
        });
        Examples.waitFor(() -> events.contains("init"));
        // Drops the init event, so each test sees only its own events.
        events.clear();
        meeting = RKCloudMeetingManagerImpl.getInnerInstance();
        meeting.init();
    }

    @After
    public void tearDown() throws Exception {
        // A call left by a test would keep the engine busy for the next dial, so it is hung up and
        // the wait lasts until the engine reports no call number.
        if (ZaldaViaJNI.getInstance().getCurrentCallno() >= 0) {
            ZaldaViaJNI.getInstance().hangup(ZaldaViaJNI.getInstance().getCurrentCallno());
            Examples.waitFor(() -> ZaldaViaJNI.getInstance().getCurrentCallno() < 0);
        }
        // the manager stays initialised: the engine's last events of the call still reach it
        ZaldaViaSipJni.answering = true;
        // answering and rooms are static, so one test's switch or joined attendees would otherwise
        // carry into the next test.
        ZaldaViaSipJni.rooms.clear();
        RKCloudImpl.unInit();
        server.stop();
    }

    private void await(String event) throws InterruptedException {
        Examples.waitFor(() -> events.contains(event));
        // Fails with the full event list if waitFor returned without the event.
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private void dialActive(RKCloudMeetingType type) throws InterruptedException {
        meeting.dial(ROOM, type, RKCloudVMRslType.RSL_LOW, callBack);
        await("state 3 4000");
        // Idles the main looper for 600 ms to run the delayed work there before the attendee sync
        // can be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // At first only the test's own account is in the room.
        await("sync [alice]");
    }

    @Test
    public void dialBecomesActiveSyncsAttendeesAndHangsUp() throws Exception {
        dialActive(RKCloudMeetingType.MEETING_TYPE_AUDIO);
        // State 2 4000 arrives before the state 3 4000 that dialActive waited for.
        assertEquals("state 2 4000", events.get(0));
        assertEquals(3, meeting.getMeetingInfo().getCallState());
        // Sleeps past one second so the progress time has counted to at least 1.
        Thread.sleep(1100);
        assertTrue(meeting.getMeetingProgressTime() >= 1);
        // The manager fetched the room's info from the server with the room id as a parameter.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/3.0/getMeetingInfo.do") && r.contains("room=" + ROOM)));

        meeting.hangup();
        // Hangup ends in state 4 0 and clears the meeting info, the attendees and the progress
        // time.
        await("state 4 0");
        assertNull(meeting.getMeetingInfo());
        assertTrue(meeting.getAttendeeInfos().isEmpty());
        assertEquals(0, meeting.getMeetingProgressTime());
    }

    @Test
    public void attendeesJoinMuteAndLeave() throws Exception {
        dialActive(RKCloudMeetingType.MEETING_TYPE_AUDIO);
        String room = CloudServer.ROOM_PREFIX + ROOM;
        // conference texts too short or with a state that is no number are dropped, and later ones still come
        meeting.onEvent(4, "{\"info\":\"CNF JOIN " + room + "\"}");
        meeting.onEvent(4, "{\"info\":\"CNF JOIN " + room + " 0 carol x\"}");
        // Member states as asserted below: join 1, mute 4, unmute 3, leave 2; the test's own mute
        // changes reach the callback the same way.
        ZaldaViaSipJni.attendeeJoins(room, "bob");
        await("bob 1");
        // The conference text with a non-numeric state added nobody.
        assertFalse(meeting.getAttendeeInfos().containsKey("carol"));
        ZaldaViaSipJni.attendeeMutes(room, "bob", true);
        await("bob 4");
        assertTrue(meeting.getAttendeeInfos().get("bob").isMute());
        meeting.mute(true, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_AUDIO);
        await("alice 4");
        assertTrue(meeting.getAttendeeInfos().get("alice").isMute());
        // Unmuting with type ALL also clears the audio mute set above.
        meeting.mute(false, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_ALL);
        await("alice 3");
        assertFalse(meeting.getAttendeeInfos().get("alice").isMute());
        ZaldaViaSipJni.attendeeLeaves(room, "bob");
        await("bob 2");
        assertEquals("[alice]", meeting.getAttendeeInfos().keySet().toString());
    }

    @Test
    public void attendeeSyncKeepsTheStoredMuteAndRole() {
        MeetingDao dao = new MeetingDao(RuntimeEnvironment.getApplication());
        RKCloudMeetingUserBeanImpl bob = new RKCloudMeetingUserBeanImpl();
        bob.setAttendeeAccount("bob");
        bob.setMute(true);
        bob.role = 2;
        // The first sync stores a muted bean with role 2; the second bean sets neither, yet the
        // stored mute and role remain.
        assertEquals(1, dao.syncAllUserInfos(Arrays.asList(bob)));
        RKCloudMeetingUserBeanImpl again = new RKCloudMeetingUserBeanImpl();
        again.setAttendeeAccount("bob");
        assertEquals(1, dao.syncAllUserInfos(Arrays.asList(again)));
        assertTrue(dao.queryAllUsers().get("bob").isMute());
        assertEquals(2, dao.queryAllUsers().get("bob").role);
    }

    @Test
    public void dialChecksItsInputTheSdkAndABusyEngine() throws Exception {
        meeting.dial("", RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        // A 51-character room id, built as 51 NUL characters each replaced by '1'. This id and the
        // empty one are both rejected with state 4 3 before dial returns, since no wait comes
        // before the assert.
        meeting.dial(new String(new char[51]).replace('\0', '1'), RKCloudMeetingType.MEETING_TYPE_AUDIO,
                RKCloudVMRslType.RSL_LOW, callBack);
        assertEquals("[state 4 3, state 4 3]", events.toString());

        dialActive(RKCloudMeetingType.MEETING_TYPE_AUDIO);
        events.clear();
        // A second dial while a call is active gives state 4 9 at once.
        meeting.dial(ROOM, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        assertEquals("[state 4 9]", events.toString());
        // A freshly initialised manager, with the engine still holding the call, gives state 4 8
        // instead.
        meeting.unInit();
        meeting.init();
        meeting.dial(ROOM, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        assertEquals("[state 4 9, state 4 8]", events.toString());

        // With the SDK uninitialised, dial reports state 4 4.
        RKCloudImpl.unInit();
        events.clear();
        meeting.dial(ROOM, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        assertEquals("[state 4 4]", events.toString());
    }

    @Test
    public void cancelledRequestGetsNoAnswer() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        // The first request is cancelled right after it is sent; the second is left to answer.
        for (boolean cancel : new boolean[] { true, false }) {
            Request request = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM_INFO, RKCloud.getAPIHost(),
                    "/3.0/getMeetingInfo.do");
            request.params.put("room", ROOM);
            request.mHttpCallback = new HttpCallback() {
                public void onThreadProgress(Progress progress) {
                }

                public void onThreadResponse(Result result) {
                    answers.add(cancel + " " + result.getResultCode());
                }
            };
            RKCloud.multiVoiceRequest(request);
            if (cancel) {
                request.cancelRequest();
            }
        }
        Examples.waitFor(() -> !answers.isEmpty());
        // Waits another 200 ms after the first answer so a late answer to the cancelled request
        // would show up; only the uncancelled request, with result code 0, may appear.
        Thread.sleep(200);
        assertEquals("[false 0]", answers.toString());
    }

    @Test
    public void refusedRegisterEndsTheCall() throws Exception {
        // Changing the account's password on the server makes registration fail, which ends the
        // dial with state 4 1 and no meeting info.
        server.accounts.put("alice", "changed");
        meeting.dial(ROOM, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        await("state 4 1");
        assertNull(meeting.getMeetingInfo());
    }

    @Test
    public void unansweredDialTimesOutWith4003() throws Exception {
        // With answering off, the dial sits unanswered for 15.5 s; answering is then restored and
        // hangup(-1) is sent before state 4 4003 is awaited.
        ZaldaViaSipJni.answering = false;
        meeting.dial(ROOM, RKCloudMeetingType.MEETING_TYPE_AUDIO, RKCloudVMRslType.RSL_LOW, callBack);
        Thread.sleep(15500);
        ZaldaViaSipJni.answering = true;
        ZaldaViaJNI.getInstance().hangup(-1);
        await("state 4 4003");
    }

    @Test
    public void videoMeetingShowsVideoAndReportsStats() throws Exception {
        // Registers cameras 0 and 1, so camera selection has ids to choose from.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        dialActive(RKCloudMeetingType.MEETING_TYPE_VIDEO);
        // A video dial reports state 1 4000 on its way to active, and a remote renderer exists.
        assertTrue(events.contains("state 1 4000"));
        assertNotNull(meeting.getRemoteRenderer());
        meeting.setVideoQuality(RKVMVideoQuality.VIDEO_QUALITY_MEDIUM);
        assertEquals(0, meeting.setCamera(RKMeetingCameraDevice.BACK));

        List<String> stats = new CopyOnWriteArrayList<>();
        // Reports arrive every 50 ms; each value of the first report is kept as name=value.
        ZaldaViaJNI.getInstance().getStatisticalData(true, reports -> {
            for (org.webrtc.StatsReport.Value value : reports[0].values) {
                stats.add(value.name + "=" + value.value);
            }
        }, 50);
        meeting.mute(true, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_VIDEO);
        meeting.mute(true, RKCloudMeetingMuteType.MEETING_MUTE_TYPE_ALL);
        Examples.waitFor(() -> stats.contains("videoEnabled=false"));
        // Medium quality shows in the stats as frameSize 640x480@15, together with camera 0.
        assertTrue(stats.toString(), stats.contains("frameSize=640x480@15") && stats.contains("camera=0"));
        // After stopping, the count is sampled twice, 200 ms apart, to show that no further
        // reports arrive.
        ZaldaViaJNI.getInstance().getStatisticalData(false, null, 0);
        Thread.sleep(200);
        int count = stats.size();
        Thread.sleep(200);
        assertEquals(count, stats.size());
    }

    @Test
    public void videoStartsWithTheQualityAndCameraSetBeforeTheCall() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // Set before any call; the first report's second and third values must read 352x288@8 and
        // 1, showing the settings were applied when the client was built.
        assertEquals(1, meeting.setCamera(RKMeetingCameraDevice.FRONT));
        dialActive(RKCloudMeetingType.MEETING_TYPE_VIDEO);
        List<String> stats = new CopyOnWriteArrayList<>();
        ZaldaViaJNI.getInstance().getStatisticalData(true, reports -> stats.add(reports[0].values[1].value
                + " " + reports[0].values[2].value), 50);
        Examples.waitFor(() -> !stats.isEmpty());
        ZaldaViaJNI.getInstance().getStatisticalData(false, null, 0);
        assertEquals("352x288@8 1", stats.get(0));
    }

    @Test
    public void invitationsAreParsedFromTypeSixMessages() throws Exception {
        // An INV text with room, srcname and mtype parses; another type or a missing room gives
        // null.
        RKCloudMeetingInvitedInfoBean invite = RKCloudMeetingInvitedInfoBean.parseJson(
                "{\"type\":\"INV\",\"room\":\"2026\",\"srcname\":\"bob\",\"mtype\":2,\"time\":7}");
        assertEquals("2026", invite.roomId);
        assertEquals("bob", invite.inviter);
        assertEquals(2, invite.meetingType);
        assertNull(RKCloudMeetingInvitedInfoBean.parseJson("{\"type\":\"TXT\",\"room\":\"1\"}"));
        assertNull(RKCloudMeetingInvitedInfoBean.parseJson("{\"type\":\"INV\"}"));

        // A type 6 message must reach the client and be acknowledged, so the wait lasts until the
        // server's acked serial for the account matches the serial returned here.
        long serial = server.queueMessage("alice", 6, new org.json.JSONObject().put("type", "INV").put("room", ROOM));
        Examples.waitFor(() -> server.acked.getOrDefault("alice", 0L) == serial);
        assertEquals(Long.valueOf(serial), server.acked.get("alice"));
    }
}
