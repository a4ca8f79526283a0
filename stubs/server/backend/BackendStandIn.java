// Stand-in for the app's web back end (http://chat-backend.example/..., http://feeds.example/...)
// and for the S3 (Wasabi) endpoint, answering from stubs/backend-data.json.
// Back-end requests arrive through the JVM HTTP proxy settings (absolute URIs); the S3 client
// connects directly to 127.0.0.1:port with path-style requests (PUT /<bucket>/<key>).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {
    private static final int PAGE_SIZE = 10;

    /** Post ids recorded by comment_clear.php, in call order. */
    public final List<String> clearedPosts = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Stored> objects = new ConcurrentHashMap<>();

    private record Stored(byte[] bytes, String type) {}

    private BackendStandIn(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static BackendStandIn start() throws IOException {
        String text = Files.readString(Path.of("stubs/backend-data.json"), StandardCharsets.UTF_8);
        JSONObject data;
        try {
            data = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("bad stubs/backend-data.json", e);
        }
        BackendStandIn stub = new BackendStandIn(data);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONArray answer = "GET".equals(method) || "POST".equals(method) ? route(path, q) : null;
            if (answer != null) {
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else if ("PUT".equals(method) && path.matches("/[^/]+/.+")) {
                // Neither the request signature nor the chunk signatures are checked, and the
                // bucket need not exist. S3 rejects a bad signature or an unknown bucket.
                putObject(ex, path);
            } else if ("GET".equals(method) && objects.containsKey(path)) {
                Stored s = objects.get(path);
                if (s.type() != null) {
                    ex.getResponseHeaders().set("Content-Type", s.type());
                }
                ex.sendResponseHeaders(200, s.bytes().length == 0 ? -1 : s.bytes().length);
                ex.getResponseBody().write(s.bytes());
            } else {
                // A missing object gets a 404 with no body, whereas S3 answers with an XML
                // NoSuchKey error.
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) { // org.json's JSONException is checked on Android
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    /** The JSON answer for a back-end path, or null when the path is not a back-end endpoint. */
    private JSONArray route(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/v3/pitara_comment_user.php": {
                JSONObject u = user(q.get("user_id"));
                return u == null ? new JSONArray() : one(new JSONObject()
                        .put("user_name", u.getString("name")).put("user_image", u.getString("image")));
            }
            case "/v16a/pitara_chat_allow.php":
                return chatAllow(q.get("user_id"), q.get("other_user_id"), q.get("check"));
            case "/v16a/check_image_in_chat.php": {
                String papa = q.get("papa_id");
                String child = q.get("child_id");
                JSONObject receiver = user(papa);
                if (receiver == null || user(child) == null) {
                    return one(new JSONObject().put("status", "0").put("text", "This user is unknown."));
                }
                if (pairListed("imagesFrom", papa, child)) {
                    return one(new JSONObject().put("status", "1").put("text", ""));
                }
                return one(new JSONObject().put("status", "0")
                        .put("text", receiver.getString("name") + " does not accept images from you."));
            }
            case "/v16a/check_comment_delete.php": {
                String post = q.get("pitara_id");
                String userId = q.get("user_id");
                boolean ok = user(userId) != null && ("-1".equals(post)
                        || (post(post) != null && !pairListed("blockedPosts", userId, post)));
                return one(new JSONObject().put("status", ok ? "1" : "0"));
            }
            case "/v16a/idtouser.php": {
                JSONObject p = post(q.get("pitara_id"));
                return p == null ? new JSONArray() : one(new JSONObject().put("user_id", p.getString("owner")));
            }
            case "/v16a/comment_clear.php": {
                String post = q.get("pitara_id");
                if (post(post) == null) {
                    return one(new JSONObject().put("status", "0"));
                }
                clearedPosts.add(post);
                return one(new JSONObject().put("status", "1"));
            }
            case "/flip/fatafat/news_v1_indiachat.php":
                return newsPage(q.get("entityid"), q.get("version"));
            default:
                return null;
        }
    }

    private JSONArray chatAllow(String userId, String other, String check) throws JSONException {
        if (user(userId) == null) {
            return new JSONArray();
        }
        boolean blocked;
        if ("1".equals(check) && user(other) != null) {
            blocked = pairListed("blockedUsers", userId, other) || pairListed("blockedUsers", other, userId);
        } else if ("2".equals(check) && post(other) != null) {
            blocked = pairListed("blockedPosts", userId, other);
        } else {
            return new JSONArray();
        }
        JSONObject s3 = data.getJSONObject("s3");
        return one(new JSONObject()
                .put("chat_allow", blocked ? "1" : "0")
                .put("won", "1")
                .put("ak", s3.getString("accessKey"))
                .put("sk", s3.getString("secretKey"))
                .put("bkt", s3.getString("bucket"))
                .put("reg", s3.getString("region"))
                .put("ep", "127.0.0.1:" + port())
                .put("url", s3.getString("publicUrl"))
                .put("protocol", "http"));
    }

    private JSONArray newsPage(String entity, String version) throws JSONException {
        JSONArray items = entity == null ? null : data.getJSONObject("news").optJSONArray(entity);
        JSONArray page = new JSONArray();
        int n;
        try {
            n = version == null ? 1 : Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return page;
        }
        if (items == null || n < 1) {
            return page;
        }
        for (int i = (n - 1) * PAGE_SIZE; i < Math.min(items.length(), n * PAGE_SIZE); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private void putObject(HttpExchange ex, String path) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING"))
                || (enc != null && enc.toLowerCase().contains("aws-chunked"));
        byte[] bytes = chunked ? decodeAwsChunked(raw) : raw;
        objects.put(path, new Stored(bytes, ex.getRequestHeaders().getFirst("Content-Type")));
        ex.getResponseHeaders().set("ETag", "\"" + md5Hex(bytes) + "\"");
        ex.sendResponseHeaders(200, -1);
    }

    /** Decodes `<hex-size>;chunk-signature=<sig>\r\n<bytes>\r\n` chunks up to the 0-size one. */
    static byte[] decodeAwsChunked(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = pos;
            while (eol + 1 < raw.length && !(raw[eol] == '\r' && raw[eol + 1] == '\n')) {
                eol++;
            }
            if (eol + 1 >= raw.length) {
                throw new IOException("aws-chunked body: missing CRLF after chunk header");
            }
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            if (pos + size > raw.length) {
                throw new IOException("aws-chunked body: chunk longer than the body");
            }
            out.write(raw, pos, size);
            pos += size + 2; // data, then CRLF
        }
        return out.toByteArray();
    }

    private JSONObject user(String id) throws JSONException {
        return find("users", id);
    }

    private JSONObject post(String id) throws JSONException {
        return find("posts", id);
    }

    private JSONObject find(String list, String id) throws JSONException {
        if (id == null) {
            return null;
        }
        JSONArray all = data.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** True when [a, b] (in this order) is listed in the named array of pairs. */
    private boolean pairListed(String list, String a, String b) throws JSONException {
        JSONArray pairs = data.getJSONArray(list);
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray p = pairs.getJSONArray(i);
            if (p.getString(0).equals(a) && p.getString(1).equals(b)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray one(JSONObject o) {
        return new JSONArray().put(o);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
