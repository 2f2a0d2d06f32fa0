/*
 * Runs RKCloudImpl under Robolectric against a local CloudServer and its LPS side, covering init,
 * the logout queue, message fetching, LPS alarms and push-message parsing. setUp starts the server
 * from sdk.json through Examples.cloud and registers a type-1 message callback and a fatal
 * callback. Both callbacks append to the shared events list, which the tests poll with
 * Examples.waitFor. tearDown must unInit and clear the static push app id and log callback before
 * stopping the server, because RKCloudImpl keeps its state in statics from one test to the next.
 * LPS alarms are never left to the clock; each test finds the pending intent through
 * ShadowAlarmManager, cancels it and sends it.
 */
package com.calvodor.sdkbase.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;
import android.util.Log;

import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.thirdpush.ThirdPartPushManager;
import com.calvodor.sdkbase.util.BaseConfig;
import com.calvodor.sdkbase.util.CommonConfig;
import com.calvodor.stubs.CloudServer;
import com.calvodor.stubs.LpsServer;
import com.elnoren.mobile.Examples;
import com.huawei.android.pushagent.api.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RKCloudImplTest {

    private CloudServer server;
    private Application app;
    /**
     * A copy-on-write list, because SDK threads append to it while the test thread reads it inside
     * waitFor predicates.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Derived from the account name by CloudServer.uidOf; the LPS side tracks connections, pushes
     * and drops by this value.
     */
    private final String uid = CloudServer.uidOf("alice");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Examples.cloud(Examples.json("sdk.json"));
        // The account exists with the right password but is banned, so its init reaches a code of
        // its own (1004 in initErrorsAreAnsweredWithTheirCodes).
        server.accounts.put("mallory", "pw");
        server.banned.add("mallory");
        // Each type-1 batch becomes a single event, "type1 " plus the list's toString, such as
        // "type1 [direct body]".
        RKCloud.setMessageCallBack(1, messages -> events.add("type1 " + messages));
        RKCloudImpl.setOnRKCloudFatalExceptionCallBack(code -> events.add("fatal " + code));
    }

    @After
    public void tearDown() {
        // Stops the SDK before the server goes away, so SDK threads are not left talking to a
        // closed server.
        RKCloudImpl.unInit();
        ThirdPartPushManager.setHuaweiAppId(null);
        RKCloudImpl.setRKCloudLogCallBack(null);
        server.stop();
    }

    /**
     * Turns an init outcome into "<name> ok" or "<name> fail <code>", which init and the
     * assertions match by name.
     */
    private InitCallBack record(String name) {
        return new InitCallBack() {
            public void onSuccess() {
                events.add(name + " ok");
            }

            public void onFail(int code) {
                events.add(name + " fail " + code);
            }
        };
    }

    private void init(String name, String pwd) throws InterruptedException {
        RKCloudImpl.init(app, name, pwd, record(name));
        // The trailing space in the prefix keeps one name from matching events of a longer name
        // that starts with it.
        Examples.waitFor(() -> events.stream().anyMatch(e -> e.startsWith(name + " ")));
    }

    private void initAlice() throws InterruptedException {
        init("alice", "secret-1");
        // Also waits for the LPS link, so callers can push to or drop this uid right after
        // initAlice returns.
        Examples.waitFor(() -> server.lps.isConnected(uid));
    }

    private boolean has(String event) {
        return events.contains(event);
    }

    @Test
    public void initFetchesProfileConnectsAndUnInitClears() throws Exception {
        initAlice();
        assertTrue(has("alice ok"));
        assertTrue(RKCloud.isSDKInitSuccess());
        // The API host comes from the profile fetched during init, which points back at this
        // server's port.
        assertEquals(server.getPort(), RKCloud.getAPIHost().getPort());
        assertEquals(uid, RKCloudImpl.getUid());
        assertEquals(100, RKCloudImpl.getMaxNumOfGroupUsers());
        assertTrue(server.lps.isConnected(uid));
        RKCloudImpl.unInit();
        assertFalse(RKCloud.isSDKInitSuccess());
        assertNull(RKCloud.getAPIHost());
    }

    @Test
    public void initErrorsAreAnsweredWithTheirCodes() throws Exception {
        // Not waited on here; the waits in the next inits give it time, and the assertion below
        // expects code 3 for the empty name.
        RKCloudImpl.init(app, "", "x", record("empty"));
        init("alice", "wrong");
        init("nobody", "x");
        init("mallory", "pw");
        // Expected codes: 1001 for a wrong password, 1003 for an unknown account and 1004 for the
        // banned one.
        assertTrue(events.toString(), has("empty fail 3") && has("alice fail 1001") && has("nobody fail 1003")
                && has("mallory fail 1004"));
        assertFalse(RKCloud.isSDKInitSuccess());
        // A later good init has to succeed, so the failed ones cannot have left anything that
        // blocks init.
        initAlice();
    }

    @Test
    public void unreachableServerInitsOfflineFromTheSavedProfile() throws Exception {
        // Nothing listens on port 1, so with no saved profile, init fails with code 1.
        RKCloudImpl.setRootHost("127.0.0.1", 1);
        init("bob", "secret-2");
        assertTrue(has("bob fail 1"));

        RKCloudImpl.setRootHost("127.0.0.1", server.getPort());
        initAlice();
        String session = RKCloudImpl.getSession();
        RKCloudImpl.unInit();
        server.lps.drop(uid);
        // the process starts again with the profile it saved, and the server out of reach
        BaseConfig saved = BaseConfig.getInstance();
        saved.put("key_user_session", session);
        saved.put("key_api_host", "127.0.0.1:" + server.getPort());
        saved.put("key_user_lps", "127.0.0.1:" + server.lps.getPort());
        saved.put("key_user_uid", uid);
        // The root host is unreachable again, so this init can only succeed from the saved
        // profile.
        RKCloudImpl.setRootHost("127.0.0.1", 1);
        // Cleared so that the "alice ok" check refers to this init alone.
        events.clear();
        initAlice();
        assertTrue(events.toString(), has("alice ok"));
        assertTrue(RKCloud.isSDKInitSuccess());
        assertTrue(server.lps.isConnected(uid));
    }

    @Test
    public void pushTokenUpdatesProfileAndLogoutQueueSendsIt() throws Exception {
        // With a push app id set, init obtains a token starting with "hw-" and reports it to the
        // server. The LPS then authenticates a second time, so auths reaches 2.
        ThirdPartPushManager.setHuaweiAppId("hw-app");
        initAlice();
        Examples.waitFor(() -> server.tokens.containsKey("alice") && server.lps.auths.get() >= 2);
        String token = server.tokens.get("alice");
        assertTrue(token.startsWith("hw-"));
        // receiveNotifyMsg is on after init and off after unInit, as the next assertion checks.
        assertTrue(PushManager.receiveNotifyMsg);
        assertEquals(2, server.lps.auths.get());

        RKCloudImpl.unInit();
        assertFalse(PushManager.receiveNotifyMsg);
        // unInit sends a logout carrying the push token as "mid" in the background.
        Examples.waitFor(() -> !server.logouts.isEmpty());
        assertEquals(token, server.logouts.get(0).get("mid"));
        CommonConfig queue = logoutQueue();
        // Once that logout succeeds, the queue is written back as "[]".
        Examples.waitFor(() -> queue.getString("key.logout.request", "").equals("[]"));
        assertEquals("[]", queue.getString("key.logout.request", ""));
        // Waking the manager again must not resend; the sleep gives it time, and the logout count
        // has to stay at 1.
        LogoutManager.getInstance().systemWakeUp(app);
        Thread.sleep(500);
        assertEquals(1, server.logouts.size());
    }

    /** The logout manager's own queue (it keeps the context it was first given). */
    private CommonConfig logoutQueue() throws Exception {
        // The wake makes sure the manager holds a config. The private "commconfig" field is then
        // read by reflection and polled until it is non-null.
        LogoutManager.getInstance().systemWakeUp(app);
        Field config = LogoutManager.class.getDeclaredField("commconfig");
        config.setAccessible(true);
        Examples.waitFor(() -> {
            try {
                return config.get(LogoutManager.getInstance()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (CommonConfig) config.get(LogoutManager.getInstance());
    }

    @Test
    public void logoutQueueKeepsFailuresAndDropsAtEitherLimit() throws Exception {
        CommonConfig queue = logoutQueue();
        // Both requests point at port 1, which refuses them: "a" has no errors yet, while "b"
        // already has 9999 IO errors.
        queue.put("key.logout.request", new JSONArray()
                .put(request("a", 0, 0)).put(request("b", 9999, 0)).toString());
        LogoutManager.getInstance().systemWakeUp(app);
        // Waits until one failed send has raised the IO error count of "a" to 1.
        Examples.waitFor(() -> queue.getString("key.logout.request", "").contains("\"io_error_cnt\":1"));
        JSONArray left = new JSONArray(queue.getString("key.logout.request", "[]"));
        // After that single round, "b" is gone and only "a" is left.
        assertEquals(1, left.length());
        assertEquals("a", left.getJSONObject(0).getString("id"));
        // Removed so the singleton manager's queue does not carry requests into later tests.
        queue.remove("key.logout.request");
    }

    /**
     * Builds a queue entry with the keys the manager reads, spelled as it reads them, including
     * "tocken".
     */
    private static JSONObject request(String id, int ioErrors, int serverErrors) throws Exception {
        return new JSONObject().put("id", id).put("host", "127.0.0.1").put("port", 1).put("tocken", "t")
                .put("session", "s").put("io_error_cnt", ioErrors).put("server_error_cnt", serverErrors);
    }

    @Test
    public void lpsAnnouncesFetchesKeepsAliveAndReconnects() throws Exception {
        initAlice();
        // queueMessage returns the message's serial, and the server's acked value reaching that
        // serial shows the SDK fetched and acknowledged it.
        long serial = server.queueMessage("alice", 1, new JSONObject().put("content", "hi"));
        Examples.waitFor(() -> server.acked.getOrDefault("alice", 0L) == serial);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("type1 [{") && e.contains("\"hi\"")));

        // a pushed "<type>,<x>,<body>" goes straight to the callback of its type
        server.lps.push(uid, "1,0,direct body");
        Examples.waitFor(() -> has("type1 [direct body]"));
        assertTrue(has("type1 [direct body]"));

        // One heartbeat alarm has to produce exactly one ping.
        fireAlarm("lps_heartbeat");
        Examples.waitFor(() -> server.lps.pings.get() == 1);
        assertEquals(1, server.lps.pings.get());

        // After the drop, the reconnect alarm has to bring a second authentication, which makes
        // auths equal 2.
        server.lps.drop(uid);
        fireAlarm("lps_reconnect");
        Examples.waitFor(() -> server.lps.isConnected(uid));
        assertEquals(2, server.lps.auths.get());
    }

    @Test
    public void fetchDispatchesByTypeAcksAndAdaptsTheBatchSize() throws Exception {
        List<String> type1 = new CopyOnWriteArrayList<>();
        List<String> type2 = new CopyOnWriteArrayList<>();
        RKCloud.setMessageCallBack(1, type1::addAll);
        RKCloud.setMessageCallBack(2, type2::addAll);
        // one whose type is no number is acknowledged, not dispatched, and fetching goes on
        server.queueMessage("alice", 1, new JSONObject().put("content", "m0"));
        // Replaces the queued message's ptype with a non-number before init fetches it.
        server.messages.get("alice").get(0).put("ptype", "x");
        initAlice();
        // after the network fails, the batch drops to one row and retries three times
        RKCloudImpl.rkCloudHttpKit.setApiHost("127.0.0.1:1");
        RKCloudImpl.rkCloudHttpKit.getMessage();
        GetMessage fetch = GetMessage.getInstance(app);
        // Waits until the batch size is 1, the server has seen init's requests, and no thread
        // named fetch_message_thread remains, so the retries are over.
        Examples.waitFor(() -> fetch.getCountOfGetMessage() == 1 && !server.requests.isEmpty() && Thread.getAllStackTraces()
                .keySet().stream().noneMatch(t -> t.getName().equals("fetch_message_thread")));
        RKCloudImpl.rkCloudHttpKit.setApiHost("127.0.0.1:" + server.getPort());
        // Cleared so that fetches below come only from the deliveries that follow.
        server.requests.clear();

        long last = 0;
        for (int i = 1; i <= 6; i++) {
            // Six messages where the third is type 2, so the callbacks should receive five type-1
            // rows and one type-2 row.
            last = server.queueMessage("alice", i == 3 ? 2 : 1, new JSONObject().put("content", "m" + i));
        }
        long highest = last;
        Examples.waitFor(() -> server.acked.getOrDefault("alice", 0L) == highest);
        Examples.waitFor(() -> type2.size() == 1 && type1.size() == 5);
        assertTrue(type2.get(0).contains("\"m3\""));
        assertEquals(5, type1.size());
        List<String> fetches = new ArrayList<>();
        for (String request : server.requests) {
            if (request.startsWith("/3.0/getMessage.do")) {
                // Keeps only the rows parameter of each getMessage request.
                fetches.add(request.replaceAll(".*rows=(\\d+).*", "$1"));
            }
        }
        // The first fetch after the failure asks for 1 row, and a later one asks for 2, so
        // successes grow the batch again.
        assertEquals("1", fetches.get(0));
        assertTrue(fetches.toString(), fetches.contains("2"));
    }

    @Test
    public void failedLpsConnectionIsRetriedUntilTheServerIsBack() throws Exception {
        initAlice();
        int port = server.lps.getPort();
        // With the LPS stopped, the reconnect fired next fails.
        server.lps.stop();
        fireAlarm("lps_reconnect");
        // the failed attempt schedules the next one
        assertNotNull(scheduled("lps_reconnect"));
        // Reopens the LPS on the same port, accepting an authentication only when the uid matches
        // the account behind the session.
        LpsServer back = new LpsServer(port, (u, session) -> u.equals(CloudServer.uidOf(server.sessions.get(session))));
        try {
            fireAlarm("lps_reconnect");
            // push is retried through waitFor until the client has reconnected and the push
            // succeeds.
            Examples.waitFor(() -> back.push(uid, "1,0,back again"));
            Examples.waitFor(() -> has("type1 [back again]"));
            assertTrue(has("type1 [back again]"));
        } finally {
            back.stop();
        }
    }

    /** Sends the LPS alarm of the action as the alarm manager would when it is due, which ends that alarm. */
    private void fireAlarm(String action) throws Exception {
        PendingIntent due = scheduled(action);
        // Cancelling first takes the alarm off the shadow's list, so a later scheduled call finds
        // only a newly set alarm.
        app.getSystemService(AlarmManager.class).cancel(due);
        due.send();
    }

    private PendingIntent scheduled(String action) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Examples.waitFor(() -> alarm(alarms, action) != null);
        return alarm(alarms, action);
    }

    private static PendingIntent alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matched by prefix, so an action with extra text after the given one still matches.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action)) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void refusedSessionUnInitsAndTellsTheFatalCallbackOnce() throws Exception {
        initAlice();
        // With every session cleared, the "NMN" push leads the SDK to uninit itself and report
        // fatal code 1.
        server.sessions.clear();
        server.lps.push(uid, "NMN");
        Examples.waitFor(() -> !RKCloud.isSDKInitSuccess());
        // An extra account-abnormal response after the uninit must not raise a second fatal event.
        RKCloudImpl.httpResponseOnAccountAbnormal(1011);
        assertEquals(1, events.stream().filter(e -> e.equals("fatal 1")).count());

        // after a new init, a refused LPS authentication does the same
        events.clear();
        int auths = server.lps.auths.get();
        initAlice();
        Examples.waitFor(() -> server.lps.auths.get() > auths && server.lps.isConnected(uid));
        // This time the session is refused during LPS authentication on reconnect, not by a push.
        server.sessions.clear();
        server.lps.drop(uid);
        fireAlarm("lps_reconnect");
        Examples.waitFor(() -> !RKCloud.isSDKInitSuccess() && has("fatal 1"));
        assertEquals(1, events.stream().filter(e -> e.equals("fatal 1")).count());
    }

    @Test
    public void remoteLogReachesTheAppsLogCallback() throws Exception {
        List<String> lines = new ArrayList<>();
        RKCloudImpl.setRKCloudLogCallBack((level, tag, content) -> lines.add(level + " " + tag + " " + content));
        initAlice();
        RKCloudLog.w("remote", "from the library");
        // The log callback is delivered through the main looper, so it has to be idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lines.contains(Log.WARN + " remote from the library"));
    }

    @Test
    public void pushMessagesParseAndWriteBack() {
        // Type "PPMC" builds a PPM, whose JSON is written back with type "PPM". A missing srcname
        // gives an empty sender, and an unknown type or invalid JSON gives null.
        PPM ppm = (PPM) PushMsg.build("{\"type\":\"PPMC\",\"srcname\":\"bob\",\"time\":42,\"content\":\"hi\"}");
        assertEquals("bob", ppm.sender);
        assertEquals(42, ppm.time);
        PPM copy = (PPM) PushMsg.build(ppm.getJson());
        assertEquals("PPM", copy.getType());
        assertEquals("hi", copy.content);
        assertEquals("", ((PPM) PushMsg.build("{\"type\":\"PPM\"}")).sender);
        assertNull(PushMsg.build("{\"type\":\"XYZ\"}"));
        assertNull(PushMsg.build("not json"));
    }
}
