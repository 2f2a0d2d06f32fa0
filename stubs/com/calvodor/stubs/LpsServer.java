package com.calvodor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

/**
 * Stand-in for the LPS push server, on 127.0.0.1: takes "AUTH type uid session" and answers
 * "AUTH OK" when the API server knows the session, else "AUTH FAIL" and closes; answers each "PING"
 * with "PONG"; pushes "MSG text" lines to the connections of a uid.
 */
public class LpsServer {

    private final ServerSocket serverSocket;
    private final BiPredicate<String, String> sessions;
    private final Map<String, List<Socket>> connections = new ConcurrentHashMap<>();
    /** How many heartbeats came in, and how many authentications. */
    public final AtomicInteger pings = new AtomicInteger();
    public final AtomicInteger auths = new AtomicInteger();

    /** @param sessions tells whether a (uid, session) pair is valid */
    public LpsServer(int port, BiPredicate<String, String> sessions) throws IOException {
        this.sessions = sessions;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "lps-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Pushes a line to every connection of the uid; false when it has none. */
    public boolean push(String uid, String text) {
        boolean sent = false;
        for (Socket socket : connections.getOrDefault(uid, new CopyOnWriteArrayList<>())) {
            sent |= write(socket, "MSG " + text);
        }
        return sent;
    }

    /** Drops the connections of a uid, as a lost network would. */
    public void drop(String uid) {
        List<Socket> sockets = connections.remove(uid);
        if (sockets != null) {
            for (Socket socket : sockets) {
                close(socket);
            }
        }
    }

    public boolean isConnected(String uid) {
        return !connections.getOrDefault(uid, new CopyOnWriteArrayList<>()).isEmpty();
    }

    public void stop() {
        close(serverSocket);
        for (String uid : connections.keySet()) {
            drop(uid);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread serve = new Thread(() -> serve(socket), "lps-connection");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String uid = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] auth = String.valueOf(in.readLine()).split(" ");
            auths.incrementAndGet();
            if (auth.length != 4 || !auth[0].equals("AUTH") || !sessions.test(auth[2], auth[3])) {
                write(socket, "AUTH FAIL");
                return;
            }
            uid = auth[2];
            connections.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(socket);
            write(socket, "AUTH OK");
            for (String line; (line = in.readLine()) != null; ) {
                if (line.equals("PING")) {
                    pings.incrementAndGet();
                    write(socket, "PONG");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (uid != null && connections.containsKey(uid)) {
                connections.get(uid).remove(socket);
            }
            close(socket);
        }
    }

    private static boolean write(Socket socket, String line) {
        try {
            synchronized (socket) {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(line + "\n");
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
