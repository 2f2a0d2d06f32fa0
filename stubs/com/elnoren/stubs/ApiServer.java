package com.elnoren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's API server, for starts and tests: an HTTP server on 127.0.0.1 that keeps
 * its data in memory. Group folders, group moves and notebook search; live status, view reports,
 * courseware pages, and the live streams themselves (a push makes a stream live; a play gets its
 * bytes for as long as it stays live).
 */
public class ApiServer {

    /** Answers one request from its parameters (query, form, or multipart text parts). */
    public interface Route {
        String answer(Map<String, String> params) throws Exception;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Each request's path and parameters, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public final Map<Long, String> folders = new LinkedHashMap<>();
    /** groupId -> folderId of each move. */
    public final Map<String, Long> moves = new HashMap<>();
    /** uid -> (notebook id -> name). */
    public final Map<String, Map<String, String>> noteBooks = new HashMap<>();

    /** streamName -> livestatus; a stream not here has no status. */
    public final Map<String, String> liveStatus = new HashMap<>();
    /** The parameters of each view report, in order. */
    public final List<Map<String, String>> viewReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** streamName -> the bytes of the live stream that a player gets. */
    public final Map<String, String> streams = new HashMap<>();

    public ApiServer(int port) throws IOException {
        this(port, null);
        appRoutes();
    }

    /** A server with no routes yet, over https with the given TLS context, or http without one. */
    protected ApiServer(int port, SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private void appRoutes() {
        route("/apis/group/moveGroupToFolder", p -> {
            long folderId = Long.parseLong(p.get("folderId"));
            if (folderId != 0 && !folders.containsKey(folderId)) {
                return answer(0, "文件夹不存在", null);
            }
            moves.put(p.get("groupId"), folderId);
            return answer(1, null, null);
        });
        route("/apis/folder/create", p -> {
            String name = p.get("name");
            if (name == null || name.trim().isEmpty()) {
                return answer(0, "文件夹名称为空", null);
            }
            long id = folders.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            folders.put(id, name);
            return answer(1, null, new JSONObject().put("id", id).put("name", name));
        });
        route("/apis/notebook/search", p -> {
            JSONArray found = new JSONArray();
            Map<String, String> books = noteBooks.get(p.get("uid"));
            if (books != null) {
                for (Map.Entry<String, String> book : books.entrySet()) {
                    if (book.getValue().contains(p.get("keyword"))) {
                        found.put(new JSONObject().put("id", book.getKey()).put("name", book.getValue()));
                    }
                }
            }
            return answer(1, null, found);
        });
        route("/live/status", p -> {
            String status = liveStatus.get(p.get("streamName"));
            return status == null ? "{}" : new JSONObject().put("livestatus", status).toString();
        });
        route("/live/view", p -> {
            viewReports.add(p);
            return answer(1, null, null);
        });
        route("/live/courseware", p -> "<html><body><h1>课件 " + p.get("streamName") + "</h1></body></html>");
        route("/live/push", p -> {
            streams.put(p.get("streamName"), "live " + p.get("streamName"));
            liveStatus.put(p.get("streamName"), "1");
            return answer(1, null, null);
        });
    }

    /** Runs the stand-ins on their own until stopped: the app's API server (on the port given, or a free one) and the SDK's servers. */
    public static void main(String[] args) throws Exception {
        ApiServer app = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("app API server: " + app.getBaseUrl());
        com.calvodor.stubs.CloudServer sdk = com.calvodor.stubs.CloudServer.start();
        System.out.println("SDK API server: " + sdk.getBaseUrl() + ", LPS server: 127.0.0.1:" + sdk.lps.getPort());
        Thread.currentThread().join();
    }

    public static String answer(int result, String errorMsg, Object data) throws JSONException {
        return new JSONObject().put("result", result).putOpt("errorMsg", errorMsg).putOpt("data", data).toString();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String content = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(content, type.substring(type.indexOf("boundary=") + 9).split(";")[0], params);
            } else {
                parse(content, params);
            }
            requests.add(path + " " + params);
            if (path.equals("/live/play") && streams.containsKey(params.get("streamName"))) {
                play(exchange, params.get("streamName"));
                return;
            }
            Route route = routes.get(path);
            if (route == null) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                body = route.answer(params).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the stream's bytes every 100 ms while it stays live (a minute at most) and the player listens. */
    private void play(HttpExchange exchange, String streamName) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 600; i++) {
                String stream = streams.get(streamName);
                if (stream == null) {
                    break;
                }
                out.write(stream.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away, or the server stops
        }
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(String content, String boundary, Map<String, String> params) {
        for (String part : content.split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            int bodyStart = part.indexOf("\r\n\r\n");
            if (name >= 0 && bodyStart > 0) {
                params.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(bodyStart + 4, part.length() - 2));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
