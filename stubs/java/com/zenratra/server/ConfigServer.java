package com.zenratra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's config server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 (any free port). It serves what a test or the example gives it in {@link #app(String)}:
 * POST /param/v1/ answers the app's config as Base64(gzip(JSON)), POST /abtest/v1/ its experiments
 * the same way, and GET /appid/1/version.zip its operation parameters of that version as a zip. An app it does not know gets 404. Each
 * request is kept in {@link #requests}.
 */
public class ConfigServer {
    /** What the server has for one app id. */
    public static class App {
        public long version;
        public long updateTime;
        public long reqFrequency;
        public int debug;
        public JSONArray data = new JSONArray();
        public long optVersion;
        public JSONArray operationData = new JSONArray();
        public JSONArray experiments = new JSONArray();
    }

    /** Each request: its path, and its body for a POST. */
    public final List<String[]> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final HttpServer server;

    private ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ConfigServer start() throws IOException {
        return new ConfigServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public App app(String appId) {
        return apps.computeIfAbsent(appId, id -> new App());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(new String[]{path, body});
        byte[] reply = null;
        try {
            if (path.equals("/param/v1/")) {
                reply = configReply(new JSONObject(body).optString("appid"));
            } else if (path.equals("/abtest/v1/")) {
                reply = experimentsReply(new JSONObject(body).optString("appid"));
            } else if (path.endsWith(".zip")) {
                reply = operationZip(path.substring(1, path.length() - ".zip".length()).split("/"));
            }
        } catch (JSONException e) {
            reply = null;
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private byte[] configReply(String appId) throws JSONException, IOException {
        App app = apps.get(appId);
        if (app == null) return null;
        return encode(reply(app).put("version", app.version).put("optVersion", app.optVersion).put("optUrl", url())
                .put("data", app.data.toString()).toString());
    }

    private byte[] experimentsReply(String appId) throws JSONException, IOException {
        App app = apps.get(appId);
        if (app == null) return null;
        return encode(reply(app).put("experiments", app.experiments).toString());
    }

    /** What both replies carry. */
    private static JSONObject reply(App app) throws JSONException {
        return new JSONObject().put("updateTime", app.updateTime).put("reqFrequency", app.reqFrequency)
                .put("debug", app.debug);
    }

    /** The path is appid/1/version. */
    private byte[] operationZip(String[] path) throws JSONException, IOException {
        App app = path.length == 3 ? apps.get(path[0]) : null;
        if (app == null || !path[2].equals(String.valueOf(app.optVersion))) return null;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(app.optVersion + ".json"));
            out.write(new JSONObject().put("data", app.operationData.toString()).toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    /** gzip, then Base64, as the SDK's HttpUtil.decodeData reads it. */
    private static byte[] encode(String json) throws IOException {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encode(gzipped.toByteArray());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
