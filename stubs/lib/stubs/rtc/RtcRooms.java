// The room stand-in: what a LiveKit server does for the app's calls, in this JVM. Tokens (issued
// by the API stand-in's call routes) name a room and an identity; a participant that joins gets the
// others' published tracks, and each join, leave, publish, mute and data packet is handed to every
// other participant of the room. Robolectric loads the app's classes once per sandbox, so the state
// sits in one map in the system properties and holds only JDK types.
package stubs.rtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class RtcRooms {
    private RtcRooms() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.rtc.state", k -> new ConcurrentHashMap<String, Object>());
    }

    /** The participants of a room by identity; each is a map: sid, inbox, tracks (source to muted). */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> room(String name) {
        return (Map<String, Map<String, Object>>) state().computeIfAbsent("room:" + name, k -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    /** A token that lets identity join room. */
    public static String issueToken(String room, String identity) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state().put("token:" + token, new String[]{room, identity});
        return token;
    }

    /** The room and identity a token was issued for, or null. */
    public static String[] grant(String token) {
        return token == null ? null : (String[]) state().get("token:" + token);
    }

    /** The identities in a room now. */
    public static List<String> participants(String room) {
        return new ArrayList<>(room(room).keySet());
    }

    /**
     * Joins: the inbox gets every later event of the room. Returns the others as they are now
     * (identity, sid, tracks), after which each of them is told of the join.
     */
    public static synchronized List<Map<String, Object>> join(String room, String identity, String sid, Consumer<Map<String, Object>> inbox) {
        Map<String, Map<String, Object>> members = room(room);
        Map<String, Object> old = members.remove(identity);
        if (old != null) notifyOthers(room, identity, event("left", identity, (String) old.get("sid")));
        List<Map<String, Object>> present = new ArrayList<>(members.values());
        Map<String, Object> me = new ConcurrentHashMap<>();
        me.put("identity", identity);
        me.put("sid", sid);
        me.put("inbox", inbox);
        me.put("tracks", new ConcurrentHashMap<String, Object>());
        members.put(identity, me);
        notifyOthers(room, identity, event("joined", identity, sid));
        return present;
    }

    /** An event from identity (published, muted, unmuted, data, left) to the others of the room. */
    @SuppressWarnings("unchecked")
    public static synchronized boolean send(String room, String identity, String sid, Map<String, Object> event) {
        Map<String, Object> me = room(room).get(identity);
        if (me == null || !sid.equals(me.get("sid"))) return false;
        Map<String, Object> tracks = (Map<String, Object>) me.get("tracks");
        String type = (String) event.get("type");
        if (type.equals("published")) tracks.put((String) event.get("source"), new Object[]{event.get("sid"), false});
        if (type.equals("muted") || type.equals("unmuted")) {
            Object[] track = (Object[]) tracks.get((String) event.get("source"));
            if (track != null) tracks.put((String) event.get("source"), new Object[]{track[0], type.equals("muted")});
        }
        if (type.equals("left")) room(room).remove(identity);
        Map<String, Object> out = new java.util.HashMap<>(event);
        out.put("identity", identity);
        out.put("participantSid", sid);
        notifyOthers(room, identity, out);
        return true;
    }

    /** The room ends: every participant is disconnected. */
    @SuppressWarnings("unchecked")
    public static synchronized void close(String room) {
        Map<String, Map<String, Object>> members = (Map<String, Map<String, Object>>) state().remove("room:" + room);
        if (members == null) return;
        for (Map<String, Object> member : members.values()) {
            ((Consumer<Map<String, Object>>) member.get("inbox")).accept(event("closed", "", ""));
        }
    }

    @SuppressWarnings("unchecked")
    private static void notifyOthers(String room, String identity, Map<String, Object> event) {
        for (Map<String, Object> member : room(room).values()) {
            if (!identity.equals(member.get("identity"))) ((Consumer<Map<String, Object>>) member.get("inbox")).accept(event);
        }
    }

    private static Map<String, Object> event(String type, String identity, String sid) {
        Map<String, Object> event = new ConcurrentHashMap<>();
        event.put("type", type);
        event.put("identity", identity);
        event.put("participantSid", sid);
        return event;
    }
}
