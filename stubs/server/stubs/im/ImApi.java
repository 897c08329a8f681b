/*
 * Stands in for the app server's message-extra API, served by the API stand-in (ApiServer) for
 * signed-in users: POST /v1/message/revoke marks a message revoked, POST /v1/message/extra/sync
 * returns a channel's extras newer than extra_version (at most limit, oldest first). Each change
 * takes the next extra_version. POST /v1/message/readed records who read which messages. It also
 * keeps the messages the IM stand-in routes, so that the CDN can serve their media and refuse that
 * of revoked ones. The state is a JDK map in the system properties, so every Robolectric sandbox's
 * copy of this class shares it.
 */
package stubs.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import stubs.api.ApiServer;

public final class ImApi {
    private ImApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.im.extras", k -> new ConcurrentHashMap<String, Object>());
    }

    /// A personal channel is the pair of uids, seen from either side; any other channel is its id.
    private static String channel(String uid, String channelID, int channelType) {
        if (channelType != WKChannelType.PERSONAL) return channelType + ":" + channelID;
        return uid.compareTo(channelID) < 0 ? "1:" + uid + ":" + channelID : "1:" + channelID + ":" + uid;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extras(String key) {
        return (List<Map<String, Object>>) state().computeIfAbsent("extras:" + key, k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    /// The uids that marked a message read.
    @SuppressWarnings("unchecked")
    public static java.util.Set<String> readBy(String messageID) {
        return (java.util.Set<String>) state().computeIfAbsent("readed:" + messageID, k -> ConcurrentHashMap.newKeySet());
    }

    /// The IM stand-in keeps each message it routes, so that the API can name the message's media.
    public static void record(String messageID, String payload) {
        state().put("message:" + messageID, payload);
    }

    /// The stored file ("file/preview/...") that a routed message's part names: its content's cover
    /// for "poster", else its url; null when the message or the field is unknown.
    public static String media(String messageID, String part) {
        String payload = (String) state().get("message:" + messageID);
        JSONObject content = payload == null ? null : JSON.parseObject(payload);
        String url = content == null ? null : content.getString("poster".equals(part) ? "cover" : "url");
        int at = url == null ? -1 : url.indexOf("file/preview/");
        return at < 0 ? null : url.substring(at);
    }

    /// Whether the message is revoked in the channel as uid sees it.
    public static boolean revoked(String uid, String channelID, int channelType, String messageID) {
        if (uid == null || channelID == null) return false;
        for (Map<String, Object> extra : extras(channel(uid, channelID, channelType)))
            if (extra.get("message_id").equals(messageID) && Integer.valueOf(1).equals(extra.get("revoke"))) return true;
        return false;
    }

    public static boolean handle(HttpExchange ex, String method, String path, String uid) throws IOException {
        if (!method.equals("POST") || !(path.equals("/v1/message/revoke") || path.equals("/v1/message/extra/sync") || path.equals("/v1/message/readed"))) return false;
        JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null || body.getString("channel_id") == null) return reply(ex, 400, "{\"status\":400,\"msg\":\"参数错误\"}");
        List<Map<String, Object>> extras = extras(channel(uid, body.getString("channel_id"), body.getIntValue("channel_type")));
        if (path.equals("/v1/message/readed")) {
            if (body.getJSONArray("message_ids") == null) return reply(ex, 400, "{\"status\":400,\"msg\":\"参数错误\"}");
            for (Object id : body.getJSONArray("message_ids")) readBy(String.valueOf(id)).add(uid);
            return reply(ex, 200, "{\"status\":200}");
        }
        if (path.equals("/v1/message/revoke")) {
            if (body.getString("message_id") == null) return reply(ex, 400, "{\"status\":400,\"msg\":\"参数错误\"}");
            AtomicLong version = (AtomicLong) state().computeIfAbsent("version", k -> new AtomicLong());
            Map<String, Object> extra = new ConcurrentHashMap<>();
            extra.put("message_id", body.getString("message_id"));
            extra.put("revoke", 1);
            extra.put("revoker", uid);
            extra.put("extra_version", version.incrementAndGet());
            extras.removeIf(e -> e.get("message_id").equals(extra.get("message_id")));
            extras.add(extra);
            return reply(ex, 200, "{\"status\":200}");
        }
        long after = body.getLongValue("extra_version");
        int limit = body.getIntValue("limit") > 0 ? body.getIntValue("limit") : 100;
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> extra : extras) if ((Long) extra.get("extra_version") > after) page.add(extra);
        page.sort((a, b) -> Long.compare((Long) a.get("extra_version"), (Long) b.get("extra_version")));
        return reply(ex, 200, JSON.toJSONString(page.subList(0, Math.min(limit, page.size()))));
    }

    private static boolean reply(HttpExchange ex, int code, String json) throws IOException {
        ApiServer.json(ex, code, json);
        return true;
    }
}
