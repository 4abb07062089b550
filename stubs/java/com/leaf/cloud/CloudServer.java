// Stand-in for the app's cloud server, which can't be had here: a small HTTP server on 127.0.0.1 that keeps one
// estate's data in memory (loaded from stubs/data/*.json), stores what the app sends and computes each answer
// from its data and the request. API paths live under /api/, uploaded files under /upload/, web pages under /.
package com.leaf.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CloudServer {
    public static final int DEFAULT_PORT = 18080;

    public interface Handler { Object handle(Req r) throws Exception; }

    /** A path that writes its own answer, such as a camera's endless MJPEG stream. */
    public interface Stream { void serve(HttpExchange ex) throws IOException; }

    /** Thrown by a handler that needs a logged-in user when the session is missing or wrong: answers status 0. */
    public static class NotLoggedIn extends RuntimeException {}

    public final JsonObject db = new JsonObject();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    final Map<String, Handler> api = new HashMap<>();
    final Map<String, Handler> pages = new HashMap<>();
    final Map<String, Stream> streams = new HashMap<>();
    private HttpServer http;
    private int port;

    public CloudServer(File dataDir) throws IOException {
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    // a table that several areas' files fill is the rows of all of them
                    if (db.has(e.getKey()) && db.get(e.getKey()).isJsonArray() && e.getValue().isJsonArray()) db.getAsJsonArray(e.getKey()).addAll(e.getValue().getAsJsonArray());
                    else db.add(e.getKey(), e.getValue());
                }
            }
        }
        AccountApi.register(this);
        HomeApi.register(this);
        NewsApi.register(this);
        ChatApi.register(this);
        VisitorApi.register(this);
        FacilityApi.register(this);
        PropertyApi.register(this);
        IWantToApi.register(this);
        StoreApi.register(this);
        EmergencyApi.register(this);
        AccessApi.register(this);
        CallApi.register(this);
    }

    public void on(String path, Handler h) { api.put(path, h); }
    public void page(String path, Handler h) { pages.put(path, h); }

    public CloudServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
        this.port = http.getAddress().getPort();
        return this;
    }

    public int port() { return port; }
    public void stop() { if (http != null) http.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Stream stream = streams.get(path.substring(1));
        if (stream != null) {
            stream.serve(ex);
            return;
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            Req r = new Req(this, ex);
            if (path.startsWith("/api/")) {
                Handler h = api.get(path.substring(5).replaceFirst("^/+", "")); // some screens ask for "api//user/..."
                if (h == null) out = "-1".getBytes(); // an unknown path is an invalid request (status -1), not an HTTP error the app would retry
                else if ((out = answer(h, r)).length == 0) code = 404; // a file path with no such file
            } else if (path.startsWith("/upload/")) {
                out = uploads.get(path.substring(8));
                if (out == null) out = uploads.get(path.substring(8).replace("thumbnail/", ""));
                if (out == null) { code = 404; out = new byte[0]; }
                type = path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                Handler h = pages.get(path.substring(1));
                type = "text/html; charset=utf-8";
                if (h == null) { code = 404; out = "<html><body>Not found</body></html>".getBytes(); }
                else out = String.valueOf(h.handle(r)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = "-1".getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private byte[] answer(Handler h, Req r) throws Exception {
        Object o;
        try {
            synchronized (this) { o = h.handle(r); }
        } catch (NotLoggedIn e) {
            o = status(0);
        }
        if (o instanceof byte[]) return (byte[]) o;
        return (o instanceof JsonElement ? new Gson().toJson((JsonElement) o) : String.valueOf(o)).getBytes(StandardCharsets.UTF_8);
    }

    /** The answer of another path to a request, as the app would read it; "" when no such path is served. */
    public String call(String path, Req r) throws Exception {
        Handler h = api.get(path);
        return h == null ? "" : new String(answer(h, r), StandardCharsets.UTF_8);
    }

    public static String md5(String text) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    public static JsonObject status(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        return o;
    }

    public static JsonObject error(int code, String text) {
        JsonObject o = status(code);
        o.addProperty("error", text);
        return o;
    }

    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The first row of a table whose field equals the value, or null. */
    public JsonObject find(String table, String field, String value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    public int nextId(String table) {
        int max = 0;
        for (JsonElement e : table(table)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    /** One request: its form fields (urlencoded or multipart), uploaded files and the logged-in user. */
    public static class Req {
        public final CloudServer s;
        public final Map<String, String> p = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Req(CloudServer s, HttpExchange ex) throws IOException {
            this.s = s;
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
            else parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /** A request made inside another one (refresh-all): its own form plus the caller's session and app fields. */
        public Req(Req outer, String form) {
            this.s = outer.s;
            for (String k : new String[]{"sessionid", "userid", "apiversion", "appdevice", "appversion", "applang", "reqfrom"}) p.put(k, outer.s(k));
            parseForm(form);
        }

        private void parseForm(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                String content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                if (head.contains("filename=")) {
                    String k = name.group(1); // several files under one name: name, name1, name2...
                    for (int n = 1; files.containsKey(k); n++) k = name.group(1) + n;
                    files.put(k, content.getBytes(StandardCharsets.ISO_8859_1));
                }
                else p.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        public String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        public int i(String k) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; } }

        /** The user of this request's session; NotLoggedIn (status 0) when the session is missing or wrong. */
        public JsonObject user() {
            Integer uid = s.sessions.get(s("sessionid"));
            if (uid == null || uid != i("userid")) throw new NotLoggedIn();
            return s.find("users", "id", "" + uid);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new CloudServer(new File(args.length > 1 ? args[1] : "stubs/data")).start(port);
        System.out.println("Cloud replacement server on http://127.0.0.1:" + port + "/");
    }
}
