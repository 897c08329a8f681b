package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import stubs.rtc.RtcRooms;

/**
 * The API stand-in's call routes (v1/rtc/...), answered through ApiServer for signed-in users:
 * call rooms with their caller, invitees and members, room tokens for the room stand-in
 * (stubs.rtc.RtcRooms), the signed-in user's ringing call, group room state, member mute, invites
 * and call diagnostics. A new room reaches each invitee as the IM CMD room.invoke; accept, refuse
 * and cancel reach the other side as room.invoke.accepted and room.invoke.cancel, through the IM
 * stand-in. State is in memory, in the system properties like ApiServer's; each room is a map of
 * JDK types.
 */
public final class CallApi {
    /** How long an invite rings, in seconds. */
    private static final long RING_SECONDS = 60;

    private CallApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> rooms() {
        return (Map<String, Map<String, Object>>) System.getProperties().computeIfAbsent("stubs.call.rooms", k -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    /** A room as the API stand-in holds it (caller, invitees, state ...), or null. */
    public static Map<String, Object> room(String name) {
        return name == null ? null : rooms().get(name);
    }

    /** The diagnostics the app reported, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> diagnostics() {
        return (List<String>) System.getProperties().computeIfAbsent("stubs.call.diagnostics", k -> java.util.Collections.synchronizedList(new ArrayList<String>()));
    }

    static boolean handle(HttpExchange ex, String method, String path, Map<String, String> q, String uid) throws IOException {
        if (!path.startsWith("/v1/rtc/")) return false;
        JSONObject body = method.equals("POST") ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (body == null) body = new JSONObject();
        String[] parts = path.substring("/v1/rtc/".length()).split("/");
        // rooms/{room_name}/accept is routed as "rooms/accept"; other rooms are named in the body.
        boolean named = parts[0].equals("rooms") && parts.length > 1;
        String route = method + " " + (named ? "rooms/" + (parts.length > 2 ? parts[2] : "") : String.join("/", parts));
        Map<String, Object> room = room(named ? parts[1] : body.getString("room_name"));
        synchronized (CallApi.class) {
            switch (route) {
                case "POST rooms":
                    ApiServer.json(ex, 200, create(uid, body).toJSONString());
                    return true;
                case "GET incoming":
                    ApiServer.json(ex, 200, incoming(uid).toJSONString());
                    return true;
                case "POST diagnostics":
                    diagnostics().add(body.getString("room_name") + ":" + body.getString("event_type"));
                    ApiServer.json(ex, 200, "{\"status\":200}");
                    return true;
                default:
            }
            if (room == null || !(room.get("caller").equals(uid) || invitees(room).contains(uid))) {
                ApiServer.json(ex, 404, "{\"status\":404,\"msg\":\"通话不存在\"}");
                return true;
            }
            String name = (String) room.get("name");
            if ("ended".equals(room.get("state")) && (route.equals("POST refuse") || route.equals("POST cancel"))) {
                ApiServer.json(ex, 200, "{\"status\":200}");
                return true;
            }
            switch (route) {
                case "POST rooms/accept":
                    if (!"ringing".equals(room.get("state")) && !isGroup(room)) break;
                    room.put("state", "accepted");
                    answered(room).add(uid);
                    cmd(uid, (String) room.get("caller"), "room.invoke.accepted", obj("room_name", name));
                    ApiServer.json(ex, 200, obj("room_name", name, "token", RtcRooms.issueToken(name, uid)).toJSONString());
                    return true;
                case "POST refuse":
                    answered(room).add(uid);
                    if (!isGroup(room)) end(room, uid, false);
                    ApiServer.json(ex, 200, "{\"status\":200}");
                    return true;
                case "POST cancel":
                    room.put("client_connected:" + uid, body.getBooleanValue("client_connected"));
                    List<String> inRoom = RtcRooms.participants(name);
                    inRoom.remove(uid);
                    if (!isGroup(room) || inRoom.isEmpty()) end(room, uid, true);
                    ApiServer.json(ex, 200, "{\"status\":200}");
                    return true;
                case "GET rooms/state":
                    JSONArray members = new JSONArray();
                    for (String member : RtcRooms.participants(name)) {
                        members.add(obj("uid", member, "muted", Boolean.TRUE.equals(room.get("muted:" + member))));
                    }
                    ApiServer.json(ex, 200, obj("room_name", name, "channel_id", room.get("channel_id"), "state", room.get("state"),
                            "members", members, "invited", new JSONArray(new ArrayList<>(invitees(room)))).toJSONString());
                    return true;
                case "POST members/mute":
                    room.put("muted:" + uid, body.getBooleanValue("muted"));
                    ApiServer.json(ex, 200, "{\"status\":200}");
                    return true;
                case "POST invite":
                    List<String> uids = body.getJSONArray("invite_uids") == null ? List.of() : body.getJSONArray("invite_uids").toJavaList(String.class);
                    for (String invited : uids) {
                        if (!invitees(room).contains(invited)) invitees(room).add(invited);
                        answered(room).remove(invited);
                    }
                    room.put("end_time", System.currentTimeMillis() / 1000 + RING_SECONDS);
                    ApiServer.json(ex, 200, "{\"status\":200}");
                    return true;
                default:
                    return false;
            }
            ApiServer.json(ex, 400, "{\"status\":400,\"msg\":\"通话已结束\"}");
            return true;
        }
    }

    private static JSONObject create(String uid, JSONObject body) {
        String name = "room_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Map<String, Object> room = new ConcurrentHashMap<>();
        room.put("name", name);
        room.put("caller", uid);
        room.put("channel_id", body.getString("channel_id"));
        room.put("channel_type", body.getIntValue("channel_type"));
        room.put("call_type", body.getIntValue("call_type"));
        List<String> invitees = new java.util.concurrent.CopyOnWriteArrayList<>();
        if (body.getJSONArray("invite_uids") != null) invitees.addAll(body.getJSONArray("invite_uids").toJavaList(String.class));
        // A personal call invites the other side of the chat.
        if (invitees.isEmpty() && body.getIntValue("channel_type") != 2) invitees.add(body.getString("channel_id"));
        room.put("invitees", invitees);
        room.put("answered", new java.util.concurrent.CopyOnWriteArrayList<String>());
        room.put("state", "ringing");
        room.put("end_time", System.currentTimeMillis() / 1000 + RING_SECONDS);
        rooms().put(name, room);
        for (String invitee : invitees) cmd(uid, invitee, "room.invoke", obj("room_name", name));
        return obj("room_name", name, "token", RtcRooms.issueToken(name, uid));
    }

    /** The newest room ringing for uid that uid has not answered. */
    private static JSONObject incoming(String uid) {
        Map<String, Object> newest = null;
        for (Map<String, Object> room : rooms().values()) {
            boolean ringing = !"ended".equals(room.get("state")) && invitees(room).contains(uid) && !answered(room).contains(uid)
                    && (long) room.get("end_time") > System.currentTimeMillis() / 1000;
            if (ringing && (newest == null || (long) room.get("end_time") > (long) newest.get("end_time"))) newest = room;
        }
        if (newest == null) return new JSONObject();
        return obj("room_name", newest.get("name"), "call_type", newest.get("call_type"), "channel_type", newest.get("channel_type"),
                "from", newest.get("caller"), "channel_id", newest.get("channel_id"), "end_time", newest.get("end_time"));
    }

    /** The call is over: everyone else of it is told, and the room stand-in closes the room. */
    private static void end(Map<String, Object> room, String by, boolean cancelled) {
        room.put("state", "ended");
        room.put("ended_by", by);
        room.put("cancelled", cancelled);
        List<String> others = new ArrayList<>(invitees(room));
        others.add((String) room.get("caller"));
        for (String other : others) {
            if (!other.equals(by)) cmd(by, other, "room.invoke.cancel", obj("room_name", room.get("name"),
                    "channel_type", room.get("channel_type"), "room_ended", true));
        }
        RtcRooms.close((String) room.get("name"));
    }

    @SuppressWarnings("unchecked")
    private static void cmd(String from, String to, String cmd, JSONObject param) {
        Object deliver = System.getProperties().get("stubs.im.deliverCmd");
        if (deliver != null) ((BiConsumer<String, String[]>) deliver).accept(to, new String[]{from, cmd, param.toJSONString()});
    }

    private static boolean isGroup(Map<String, Object> room) {
        return (int) room.get("channel_type") == 2;
    }

    @SuppressWarnings("unchecked")
    private static List<String> invitees(Map<String, Object> room) {
        return (List<String>) room.get("invitees");
    }

    @SuppressWarnings("unchecked")
    private static List<String> answered(Map<String, Object> room) {
        return (List<String>) room.get("answered");
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
