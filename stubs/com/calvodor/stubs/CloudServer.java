package com.calvodor.stubs;

import com.elnoren.stubs.ApiServer;
import com.zaldavia.jni.impl.ZaldaViaSipJni;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's API server, over https on 127.0.0.1 with a self-signed certificate made at
 * start (see {@link #getTls()} for the client's side), with its own {@link LpsServer}. It keeps
 * accounts, sessions and messages in memory: the profile (and its update), the message fetch in
 * batches with serials and "hasmsg", the acknowledgement, and logout. {@link #queueMessage} stands
 * for another user sending a message: it is stored and announced over LPS as "NMN-serial". Result
 * codes travel in the JSON body ("code": 0 success, 1003 wrong password, 1010 unknown account, 1999
 * banned account, 1011 unknown session). For meetings it hands out rooms (/3.0/getRoom.do) on the
 * conference server that {@link ZaldaViaSipJni} stands in for, and lists a room's members
 * (/3.0/getMeetingInfo.do); an invitation is a queued message of type 6.
 */
public class CloudServer extends ApiServer {

    private final SSLContext tls;
    public final LpsServer lps;
    /** name -> password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final Set<String> banned = Collections.synchronizedSet(new HashSet<String>());
    /** session -> name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** name -> the push token the profile update gave. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The parameters of each logout, in order. */
    public final List<Map<String, String>> logouts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** name -> highest acknowledged serial. */
    public final Map<String, Long> acked = new ConcurrentHashMap<>();
    /** name -> the messages not yet acknowledged, in order. */
    public final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    private final Map<String, Long> delivered = new ConcurrentHashMap<>();
    private long serial;
    /** What the conference server's room numbers start with. */
    public static final String ROOM_PREFIX = "8";

    public static CloudServer start() throws Exception {
        return new CloudServer(makeTls());
    }

    private CloudServer(SSLContext tls) throws Exception {
        super(0, tls);
        this.tls = tls;
        lps = new LpsServer(0, (uid, session) -> uid.equals(uidOf(sessions.get(session))));
        route("/3.0/getProfile.do", p -> {
            String name = p.get("uname");
            if (!accounts.containsKey(name)) {
                return code(1010).toString();
            }
            if (banned.contains(name)) {
                return code(1999).toString();
            }
            if (!accounts.get(name).equals(p.get("pwd"))) {
                return code(1003).toString();
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, name);
            delivered.put(name, acked.getOrDefault(name, 0L));
            return profile(name, session).toString();
        });
        route("/3.0/updateProfile.do", p -> {
            String name = sessions.get(p.get("ss"));
            if (name == null) {
                return code(1011).toString();
            }
            tokens.put(name, p.get("mid"));
            return profile(name, p.get("ss")).toString();
        });
        route("/3.0/getMessage.do", p -> {
            String name = sessions.get(p.get("ss"));
            if (name == null) {
                return code(1011).toString();
            }
            int rows = Integer.parseInt(p.get("rows"));
            JSONArray batch = new JSONArray();
            int left = 0;
            synchronized (this) {
                for (JSONObject message : messages.getOrDefault(name, new ArrayList<>())) {
                    if (message.getLong("sl") > delivered.getOrDefault(name, 0L)) {
                        if (batch.length() < rows) {
                            batch.put(message);
                        } else {
                            left++;
                        }
                    }
                }
                if (batch.length() > 0) {
                    delivered.put(name, batch.getJSONObject(batch.length() - 1).getLong("sl"));
                }
            }
            return code(0).put("result", new JSONObject().put("msg", batch).put("hasmsg", left)).toString();
        });
        route("/3.0/ackMessage.do", p -> {
            String name = sessions.get(p.get("ss"));
            if (name == null) {
                return code(1011).toString();
            }
            long sl = Long.parseLong(p.get("sl"));
            synchronized (this) {
                acked.merge(name, sl, Math::max);
                messages.getOrDefault(name, new ArrayList<>()).removeIf(m -> m.optLong("sl") <= sl);
            }
            return code(0).toString();
        });
        ZaldaViaSipJni.accounts = accounts;
        route("/3.0/getRoom.do", p -> code(0).put("rs", "127.0.0.1").put("prefix", ROOM_PREFIX)
                .put("room", p.get("room")).put("tcp", 4569).put("tls", 4570).put("ice", "127.0.0.1:3478")
                .put("authnm", p.get("uname")).put("authpwd", UUID.randomUUID().toString()).toString());
        route("/3.0/getMeetingInfo.do", p -> {
            JSONArray members = new JSONArray();
            Map<String, Integer> room = ZaldaViaSipJni.rooms.getOrDefault(ROOM_PREFIX + p.get("room"), new HashMap<>());
            synchronized (room) {
                for (Map.Entry<String, Integer> member : room.entrySet()) {
                    members.put(new JSONObject().put("uid", uidOf(member.getKey())).put("un", member.getKey())
                            .put("role", 0).put("ste", member.getValue()));
                }
            }
            return code(0).put("result", new JSONObject().put("mbs", members).toString()).toString();
        });
        route("/3.0/logOut.do", p -> {
            logouts.add(p);
            return code(0).toString();
        });
    }

    /** The TLS context of the server; a client that trusts it (its default context) can reach it. */
    public SSLContext getTls() {
        return tls;
    }

    /** Stores a message of the type (ptype) for the account and announces it over LPS; gives its serial. */
    public long queueMessage(String name, int ptype, JSONObject message) throws JSONException {
        long sl;
        synchronized (this) {
            sl = ++serial;
            messages.computeIfAbsent(name, k -> new ArrayList<>()).add(new JSONObject(message.toString())
                    .put("sl", String.valueOf(sl)).put("ptype", String.valueOf(ptype)));
        }
        lps.push(uidOf(name), "NMN-" + sl);
        return sl;
    }

    public static String uidOf(String name) {
        return name == null ? null : "uid-" + name;
    }

    @Override
    public void stop() {
        lps.stop();
        super.stop();
    }

    private JSONObject profile(String name, String session) throws JSONException {
        return code(0).put("ss", session).put("uid", uidOf(name)).put("api", "127.0.0.1:" + getPort())
                .put("lps", "127.0.0.1:" + lps.getPort()).put("groupmax", 50).put("attendeemax", 100)
                .put("mmsmax", 2 * 1024 * 1024).put("revinter", 120).put("suphis", 1);
    }

    protected static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool, as key and trust. */
    private static SSLContext makeTls() throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(keytool.getInputStream().readAllBytes()));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stand-in".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
