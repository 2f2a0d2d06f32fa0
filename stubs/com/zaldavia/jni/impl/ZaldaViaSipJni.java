package com.zaldavia.jni.impl;

import com.zaldavia.jni.ZaldaViaJNI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native SIP/IAX library and the conference server behind it (a device and a
 * media server, not rebuilt): a plain Java peer in this process. It registers accounts it knows
 * (event 0: regid, state 0, or 1 when refused), answers a dial of a room with call states 1 then 4
 * carrying an answer SDP, a hangup with state 0, and tells each call of a room when an attendee
 * joins, leaves or (un)mutes, as conference texts "CNF what room callNo user state" (event 4).
 * Events come from its own thread a little after the request, as a native library's do. The rooms and accounts are shared by
 * the stand-in API server, and a run adds attendees with {@link #attendeeJoins}.
 */
public class ZaldaViaSipJni {

    /** The accounts the conference server accepts: name -> password. */
    public static volatile Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Rooms by dialed number: attendee -> state (1 in, 3 unmuted, 4 muted). */
    public static final Map<String, Map<String, Integer>> rooms = new ConcurrentHashMap<>();
    /** While false the server does not answer, as when it can't be reached. */
    public static volatile boolean answering = true;

    private static final AtomicInteger ids = new AtomicInteger();
    /** callNo -> the room and attendee of the call, and the library that made it. */
    private static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    /** The server's answers reach the library this long after the request, as over a network. */
    private static final long NETWORK_DELAY_MS = 20;
    private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();

    private static class Call {
        final String room;
        final String user;
        final ZaldaViaSipJni library;

        Call(String room, String user, ZaldaViaSipJni library) {
            this.room = room;
            this.user = user;
            this.library = library;
        }
    }

    private final ZaldaViaJNI engine;
    private String callerId;

    public ZaldaViaSipJni(ZaldaViaJNI engine) {
        this.engine = engine;
    }

    public int rk_register(String callId, String user, String pwd, String host) {
        int regId = ids.incrementAndGet();
        boolean accepted = pwd != null && pwd.equals(accounts.get(user));
        emit(0, json("regid", regId, "state", accepted ? 0 : 1));
        return regId;
    }

    public void rk_unregister(int regId) {
    }

    public void rk_set_callerid(String uid, String name) {
        callerId = name;
    }

    /** Dials a room; user is "name:password". */
    public int rk_dial(String room, String host, String user, String callId, String cid, String sdp) {
        int callNo = ids.incrementAndGet();
        String name = user.split(":")[0];
        emit(1, json("callNo", callNo, "state", 1));
        if (sdp != null && sdp.startsWith("v=")) {
            calls.put(callNo, new Call(room, name, this));
            emit(1, json("callNo", callNo, "state", 4, "info",
                    "v=0\r\no=conference " + callNo + " 1 IN IP4 127.0.0.1\r\ns=" + room + "\r\nt=0 0\r\n"));
            change(room, name, 1, "JOIN");
        }
        return callNo;
    }

    public void rk_hangup(int callNo) {
        Call call = calls.remove(callNo);
        if (call != null) {
            change(call.room, call.user, 2, "LEAVE");
        }
        emit(1, json("callNo", callNo, "state", 0));
    }

    public void rk_hold(int callNo, int hold) {
    }

    /** Takes "CNF AMUTE user" and "CNF UNAMUTE user"; other texts change nothing. */
    public void rk_send_text(int callNo, String text) {
        Call call = calls.get(callNo);
        String[] words = text.split(" ");
        if (call != null && words.length == 3 && (words[1].equals("AMUTE") || words[1].equals("UNAMUTE"))) {
            change(call.room, words[2], words[1].equals("AMUTE") ? 4 : 3, words[1]);
        }
    }

    public static void attendeeJoins(String room, String user) {
        change(room, user, 1, "JOIN");
    }

    public static void attendeeLeaves(String room, String user) {
        change(room, user, 2, "LEAVE");
    }

    public static void attendeeMutes(String room, String user, boolean mute) {
        change(room, user, mute ? 4 : 3, mute ? "AMUTE" : "UNAMUTE");
    }

    private static void change(String room, String user, int state, String what) {
        if (!answering) {
            return;
        }
        Map<String, Integer> members = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
        synchronized (members) {
            if (state == 2) {
                members.remove(user);
            } else {
                members.put(user, state);
            }
        }
        for (Map.Entry<Integer, Call> call : calls.entrySet()) {
            if (call.getValue().room.equals(room)) {
                call.getValue().library.emit(4, json("callNo", call.getKey(),
                        "info", "CNF " + what + " " + room + " " + call.getKey() + " " + user + " " + state));
            }
        }
    }

    private void emit(final int type, final String json) {
        if (answering) {
            events.schedule(() -> engine.onEvent(type, json), NETWORK_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static String json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
