package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTP API (https://api.alpha.example/v1/...) and its media CDN
 * (https://files.example): HTTPS on 127.0.0.1:443 with the certificate stubs/tls.sh makes, reached
 * through stubs/hosts. Users, sessions, uploaded files and CDN tickets are in memory. The state
 * sits in one map in the system properties, so every Robolectric sandbox of a test JVM (each loads
 * its own copy of this class) shares one server. Run alone: main().
 */
public final class ApiServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.api.state", k -> new ConcurrentHashMap<String, Object>());
    }

    private ApiServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM (all sandboxes share one lock). While another process holds
     * the port (another test run on this machine) it waits, up to 10 minutes, rather than letting
     * the tests talk to that process's server.
     */
    public static void start() throws Exception {
        synchronized (state().computeIfAbsent("lock", k -> new Object())) {
            if (!state().containsKey("server")) state().put("server", bind());
        }
    }

    private static HttpsServer bind() throws Exception {
        String dir = System.getProperty("stubs.tls.dir", "target/stub-tls");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                if (i == 3000) throw e;
                Thread.sleep(200);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    /** Logs a user in: a new token for uid, replacing the one before. */
    public static String issueSession(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state().put("session:" + uid, token);
        return token;
    }

    public static boolean checkToken(String uid, String token) {
        return uid != null && token != null && token.equals(state().get("session:" + uid));
    }

    /** A stored upload by the path the upload returned ("file/preview/..."), or null. */
    public static byte[] file(String path) {
        return (byte[]) state().get("file:" + path);
    }

    /** Stores a file under its preview path, as an upload does. */
    public static void putFile(String path, byte[] data) {
        state().put("file:" + path, data);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(uri.getRawQuery());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if (host.equals("files.example")) {
                cdnBody(ex, path, q);
                return;
            }
            if (path.equals("/v1/common/appconfig")) {
                json(ex, 200, "{\"hui_life\":{\"image_url\":\"https://api.alpha.example/v1/file/preview/banner/huilife.png\",\"link_url\":\"https://web.beta.example/huilife\"},"
                        + "\"call_stability\":{\"enabled\":1,\"max_recoveries\":2,\"revision\":\"1\"}}");
                return;
            }
            if (method.equals("GET") && path.matches("/v1/(users|groups)/[^/]+/avatar")) {
                if ("resolve".equals(q.get("cdn"))) json(ex, 200, ticket(path + "?thumb=" + q.get("thumb"), "png").toJSONString());
                else send(ex, 200, "image/png", UserApi.avatar(path, PNG));
                return;
            }
            if (method.equals("GET") && path.startsWith("/v1/file/preview/")) {
                byte[] data = file(path.substring(4));
                if (data == null) json(ex, 404, "{\"status\":404,\"msg\":\"文件不存在\"}");
                else send(ex, 200, "application/octet-stream", data);
                return;
            }
            String uid = ex.getRequestHeaders().getFirst("uid");
            if (!checkToken(uid, ex.getRequestHeaders().getFirst("token"))) {
                json(ex, 401, "{\"status\":401,\"msg\":\"请重新登录\"}");
                return;
            }
            api(ex, method, path, q, uid);
        } catch (Exception e) {
            json(ex, 500, obj("status", 500, "msg", String.valueOf(e)).toJSONString());
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String method, String path, Map<String, String> q, String uid) throws Exception {
        String target = q.getOrDefault("type", "") + q.getOrDefault("path", "");
        switch (method + " " + path) {
            case "GET /v1/common/customer-service/config":
                json(ex, 200, "{\"enabled\":1,\"support_available\":1,\"support_uid\":\"u_support\"}");
                return;
            case "POST /v1/user/huilife/launch":
                json(ex, 200, obj("launch", hex(12) + "." + hex(16)).toJSONString());
                return;
            case "GET /v1/file/upload/direct":
                // No object storage behind this stand-in: clients upload through the server.
                json(ex, 503, "{\"status\":503,\"msg\":\"直传未开启\"}");
                return;
            case "GET /v1/file/upload":
                if (q.get("type") == null || q.get("path") == null) break;
                String p = q.get("path").startsWith("/") ? q.get("path") : "/" + q.get("path");
                json(ex, 200, obj("url", "https://api.alpha.example/v1/file/upload?type=" + q.get("type") + "&path=" + p).toJSONString());
                return;
            case "POST /v1/file/upload":
                byte[] part = filePart(ex);
                if (part == null || q.get("type") == null || q.get("path") == null) break;
                state().put("file:file/preview/" + target, part);
                json(ex, 200, obj("path", "file/preview/" + target).toJSONString());
                return;
            case "POST /v1/file/upload/chunk":
                byte[] chunk = filePart(ex);
                if (chunk == null) break;
                state().put("chunk:" + q.get("upload_id") + ":" + q.get("index"), chunk);
                json(ex, 200, "{\"status\":200}");
                return;
            case "POST /v1/file/upload/merge":
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 0; i < Integer.parseInt(q.getOrDefault("total", "0")); i++) {
                    byte[] c = (byte[]) state().remove("chunk:" + q.get("upload_id") + ":" + i);
                    if (c == null) break;
                    all.write(c);
                }
                state().put("file:file/preview/" + target, all.toByteArray());
                json(ex, 200, obj("path", "file/preview/" + target).toJSONString());
                return;
            case "POST /v1/message/media/cdn":
                JSONObject b = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (b == null || b.getString("message_id") == null) break;
                if (stubs.im.ImApi.revoked(uid, b.getString("channel_id"), b.getIntValue("channel_type"), b.getString("message_id"))) {
                    json(ex, 403, "{\"status\":403,\"msg\":\"消息已撤回\"}");
                    return;
                }
                // A message the IM stand-in routed names its stored file; others get the placeholder.
                String stored = stubs.im.ImApi.media(b.getString("message_id"), b.getString("part"));
                json(ex, 200, (stored != null ? ticket(stored, stored.replaceAll(".*\\.", ""))
                        : ticket("message:" + b.getString("channel_id") + ":" + b.getString("message_id") + ":" + b.getString("part"), "jpg")).toJSONString());
                return;
            default:
                if (SocialApi.handle(ex, method, path, q, uid) || stubs.im.ImApi.handle(ex, method, path, uid) || SupportMediaApi.handle(ex, method, path) || CrystalGiftApi.handle(ex, method, path, uid)
                        || CallApi.handle(ex, method, path, q, uid) || PushApi.handle(ex, method, path, uid)
                        || UserApi.handle(ex, method, path, q, uid)) return;
                json(ex, 404, "{\"status\":404,\"msg\":\"接口不存在\"}");
                return;
        }
        json(ex, 400, "{\"status\":400,\"msg\":\"参数错误\"}");
    }

    /** A CDN ticket valid for 600 s: https://files.example/v1/media/cdn/v1/NAME.EXT?auth_key=TS-0-0-MD5. */
    private static JSONObject ticket(String media, String ext) throws Exception {
        long expires = System.currentTimeMillis() / 1000 + 600;
        String name = hex(16) + "." + ext;
        String md5 = hex(MessageDigest.getInstance("MD5").digest((name + expires + hex(8)).getBytes(StandardCharsets.UTF_8)));
        state().put("ticket:" + name, expires + "-0-0-" + md5);
        state().put("media:" + name, media);
        return obj("url", "https://files.example/v1/media/cdn/v1/" + name + "?auth_key=" + expires + "-0-0-" + md5, "expires_at", expires);
    }

    private static void cdnBody(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String name = path.replaceFirst("^/v1/media/cdn/v1/", "");
        String key = q.get("auth_key");
        if (key == null || !key.equals(state().get("ticket:" + name)) || Long.parseLong(key.split("-")[0]) < System.currentTimeMillis() / 1000) {
            send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String media = String.valueOf(state().get("media:" + name));
        byte[] body = media.startsWith("file/") ? file(media) : UserApi.avatar(media.replaceFirst("\\?.*", ""), PNG);
        if (body == null) send(ex, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", body);
    }

    /** The body of the multipart field "file". */
    static byte[] filePart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return null;
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"file\"")) continue;
            return part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
