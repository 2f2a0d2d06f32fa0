/*
 * Each connect starts a new reader thread named "lps-" plus the type, and all writes go through
 * one single-thread executor. The volatile socket field marks the current connection, and the
 * reader thread compares against it to decide whether a lost connection is made again. setContext
 * must be called before the first startLPS. Calling startLPS again replaces a live connection, and
 * unInit stops everything.
 */
package com.calvodor.android.lps;

import android.content.Context;
import android.content.Intent;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the LPS push server: one TCP connection for one type of messages. It authenticates
 * with the account's uid and session ("AUTH type uid session", answered "AUTH OK" or "AUTH FAIL"),
 * hands each pushed line ("MSG text") to the listener registered for its type, keeps the connection
 * alive with a heartbeat ("PING", answered "PONG") and connects again after losing it, both timed
 * by {@link ScheduleAlarmsManager}. A refused authentication stops it.
 */
public class LPS {

    private static final String TAG = "LPS";
    /**
     * 4 minutes (240000 ms) between PINGs.
     */
    static final long HEARTBEAT_INTERVAL = 4 * 60 * 1000L;
    static final long RECONNECT_DELAY = 10 * 1000L;
    static final String ACTION_HEARTBEAT = "lps_heartbeat";
    static final String ACTION_RECONNECT = "lps_reconnect";

    /**
     * This map is static, so there is one listener per type across every instance; registering a
     * type again replaces its listener.
     */
    private static final Map<String, RKPushMessageListener> listeners = new ConcurrentHashMap<>();
    private static Context context;

    private final String type;
    /**
     * Tags this instance's alarms; for example, type "a" (hash 97) gives "lps/61".
     */
    private final String alarmType;
    /**
     * A single writer thread keeps the auth line and the PINGs from interleaving on the stream.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private ScheduleAlarmsManager alarms;
    private volatile boolean started;
    /**
     * The current connection, or null when there is none; the reader, writer and alarm threads all
     * read it.
     */
    private volatile Socket socket;
    private volatile Writer out;
    private String uid;
    private String host;
    private int port;
    private String session;

    public LPS(String type) {
        this.type = type;
        this.alarmType = "lps/" + Integer.toHexString(type.hashCode());
    }

    public static void setDebug(boolean enable) {
        RKCloudLog.setDebug(enable);
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static void registerNPSMessageListener(String type, RKPushMessageListener listener) {
        listeners.put(type, listener);
    }

    /**
     * The port is parsed after uid and host are stored, so a non-numeric port throws
     * NumberFormatException and leaves the new uid and host with the old port and session. The
     * context is used only while alarms is null.
     */
    public synchronized void init(Context con, String uid, String host, String port, String session, String account) {
        if (alarms == null) {
            alarms = new ScheduleAlarmsManager(con.getApplicationContext());
        }
        this.uid = uid;
        this.host = host;
        this.port = Integer.parseInt(port);
        this.session = session;
    }

    /** Connects with the given account, dropping any connection made before. */
    public synchronized void startLPS(String uid, String host, String port, String session, String account) {
        // This passes the static context, so setContext must come first; a null context throws
        // when the alarms are first made.
        init(context, uid, host, port, session, account);
        // Closing first makes the old reader thread find its socket no longer current, so it ends
        // without reconnecting.
        close();
        started = true;
        connect();
    }

    public synchronized void unInit() {
        started = false;
        if (alarms != null) {
            alarms.clearAll();
            alarms = null;
        }
        close();
    }

    /**
     * Closing unblocks the reader's readLine with an exception. Clearing the fields first makes
     * closeIfCurrent treat that socket as replaced, so no reconnect is scheduled.
     */
    private void close() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            closeQuietly(s);
        }
    }

    private void connect() {
        // These are captured now, so a later init does not change this attempt; for example, type
        // im, uid u1 and session s give "AUTH im u1 s\n".
        final String authLine = "AUTH " + type + " " + uid + " " + session + "\n";
        final String connectHost = host;
        final int connectPort = port;
        // current from the attempt on, so that a failed attempt is retried as a lost connection is
        final Socket s = new Socket();
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken once, for the state and auth events. Pushed messages look the listener up
                // for each line, so a listener registered later still gets them.
                RKPushMessageListener listener = listeners.get(type);
                notifyState(listener, ConnectState.CONNECTING);
                try {
                    s.connect(new InetSocketAddress(connectHost, connectPort), 15000);
                    // Checked under the lock because startLPS or unInit may have replaced this
                    // socket during the 15-second connect; if so, the socket is closed and run
                    // returns without a DISCONNECTED event.
                    synchronized (LPS.this) {
                        if (socket != s) {
                            s.close();
                            return;
                        }
                        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    }
                    // No read timeout is set, so each readLine blocks until a line arrives or the
                    // socket is closed.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    send(authLine);
                    // A stream closed before the reply gives null, which also counts as refused.
                    boolean authenticated = "AUTH OK".equals(in.readLine());
                    if (listener != null) {
                        listener.onReciveAuthResult(type, authenticated);
                    }
                    if (!authenticated) {
                        RKCloudLog.w(TAG, "auth refused, uid=" + uid);
                        // After unInit, started is false and the socket is no longer current, so
                        // nothing reconnects; the return also skips the DISCONNECTED event.
                        unInit();
                        return;
                    }
                    notifyState(listener, ConnectState.CONNECTED);
                    scheduleHeartbeat();
                    // Lines without the "MSG " prefix, such as "PONG", are ignored; "MSG hi"
                    // delivers "hi". The loop ends when the server closes the stream.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("MSG ") && listeners.get(type) != null) {
                            listeners.get(type).onReciveMessage(type, line.substring(4));
                        }
                    }
                } catch (IOException e) {
                    RKCloudLog.w(TAG, "connection lost: " + e);
                }
                // A connection that was replaced or closed on purpose ends quietly; a lost one is
                // made again.
                if (closeIfCurrent(s)) {
                    notifyState(listener, ConnectState.DISCONNECTED);
                    scheduleReconnect();
                }
            }
        }, "lps-" + type).start();
    }

    /**
     * Synchronized so that the check and the close cannot interleave with startLPS or unInit
     * replacing the socket.
     */
    private synchronized boolean closeIfCurrent(Socket s) {
        boolean current = socket == s;
        if (current) {
            close();
        } else {
            closeQuietly(s);
        }
        return current;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            RKCloudLog.w(TAG, "close", e);
        }
    }

    private void notifyState(RKPushMessageListener listener, ConnectState state) {
        RKCloudLog.d(TAG, "connection " + state);
        if (listener != null) {
            listener.onConnectionChange(type, state);
        }
    }

    private void send(final String line) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // out is read when the task runs, so lines queued for a connection closed
                // meanwhile are dropped.
                Writer w = out;
                if (w == null) {
                    return;
                }
                try {
                    w.write(line);
                    w.flush();
                } catch (IOException e) {
                    RKCloudLog.w(TAG, "send failed: " + e);
                    // the reader then sees the connection lost
                    Socket s = socket;
                    if (s != null) {
                        closeQuietly(s);
                    }
                }
            }
        });
    }

    private synchronized void scheduleHeartbeat() {
        if (!started) {
            return;
        }
        alarms.scheduleAlarms(ACTION_HEARTBEAT, alarmType, new ScheduleAlarmsManager.TaskTime() {
            @Override
            public long time(Intent intent) {
                // The value returned is the delay handed back to ScheduleAlarmsManager:
                // HEARTBEAT_INTERVAL after a PING, and 0 once no connection is current.
                if (socket == null) {
                    return 0;
                }
                send("PING\n");
                return HEARTBEAT_INTERVAL;
            }
        }, HEARTBEAT_INTERVAL);
    }

    private synchronized void scheduleReconnect() {
        if (!started) {
            return;
        }
        // Stops the PINGs for the lost connection before the reconnect alarm is set.
        alarms.cancelAlarms(ACTION_HEARTBEAT, alarmType);
        alarms.scheduleAlarms(ACTION_RECONNECT, alarmType, new ScheduleAlarmsManager.TaskTime() {
            @Override
            public long time(Intent intent) {
                // Rechecked under the lock: after unInit, or once startLPS has made a new socket,
                // this alarm does nothing.
                synchronized (LPS.this) {
                    if (started && socket == null) {
                        connect();
                    }
                }
                return 0;
            }
        }, RECONNECT_DELAY);
    }
}
