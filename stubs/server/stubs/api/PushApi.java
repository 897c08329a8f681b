package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the API's push route POST /v1/user/device_badge (PushService.registerBadge),
 * served by ApiServer for signed-in users: keeps each uid's badge count and how many writes it
 * took. unavailable(uid, n) makes the uid's next n writes answer 503, as an overloaded server does. The state
 * is a JDK map in the system properties, so every Robolectric sandbox's copy of this class shares it.
 */
public final class PushApi {
    private PushApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.api.push", k -> new ConcurrentHashMap<String, Object>());
    }

    /** The uid's last badge count, or null before any. */
    public static Integer badge(String uid) {
        return (Integer) state().get("badge:" + uid);
    }

    /** Badge writes the server answered, failed ones included. */
    public static int writes(String uid) {
        return counter("writes:" + uid).get();
    }

    public static void unavailable(String uid, int writes) {
        counter("unavailable:" + uid).set(writes);
    }

    private static AtomicInteger counter(String key) {
        return (AtomicInteger) state().computeIfAbsent(key, k -> new AtomicInteger());
    }

    static boolean handle(HttpExchange ex, String method, String path, String uid) throws IOException {
        if (!method.equals("POST") || !path.equals("/v1/user/device_badge")) return false;
        JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        counter("writes:" + uid).incrementAndGet();
        if (counter("unavailable:" + uid).getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            ApiServer.json(ex, 503, "{\"status\":503,\"msg\":\"服务繁忙\"}");
        } else if (body == null || body.getInteger("badge") == null || body.getIntValue("badge") < 0) {
            ApiServer.json(ex, 400, "{\"status\":400,\"msg\":\"参数错误\"}");
        } else {
            state().put("badge:" + uid, body.getIntValue("badge"));
            ApiServer.json(ex, 200, "{\"status\":200}");
        }
        return true;
    }
}
