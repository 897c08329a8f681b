package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the API's moments, official feed and favourites (/v1/moments, /v1/feeds,
 * /v1/collections), served by ApiServer for signed-in users. Moments, likes, comments, hidden
 * authors and favourites are in memory, kept as JDK maps and lists so that every Robolectric
 * sandbox's copy of this class shares them. It starts with a few friends' moments (the last with a
 * video, whose file the API serves) and the official feed; visibility 1 is the author only, 2 the
 * author and the audience, 3 all but the audience.
 */
public final class SocialApi {
    private static final String[][] FRIENDS = {{"u_lin", "林夏"}, {"u_zhou", "周一鸣"}, {"u_chen", "陈默"}};
    public static final String RUN_VIDEO = "file/preview/moment/u_chen/half_marathon.mp4";

    private SocialApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        Map<String, Object> state = (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.api.social", k -> new ConcurrentHashMap<String, Object>());
        if (!state.containsKey("moments")) synchronized (SocialApi.class) {
            if (!state.containsKey("moments")) reset(state, true);
        }
        return state;
    }

    /** Starts over: no moments, favourites or hidden authors; with seed, the friends' moments. */
    public static synchronized void reset(boolean seed) {
        reset(state(), seed);
    }

    private static void reset(Map<String, Object> state, boolean seed) {
        List<Map<String, Object>> moments = Collections.synchronizedList(new ArrayList<>());
        state.put("hidden", new ConcurrentHashMap<String, Set<String>>());
        state.put("collections", new ConcurrentHashMap<String, Map<String, Object>>());
        state.put("nextId", new long[]{1});
        List<Map<String, Object>> feed = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            feed.add(map("id", (long) i, "publisher_name", "官方助手", "created_at", time(), "content", "产品更新第 " + i + " 期：朋友圈支持仅部分朋友可见。",
                    "link_url", i % 5 == 0 ? "https://web.beta.example/news/" + i : "", "link_title", i % 5 == 0 ? "查看详情" : "",
                    "imgs", List.of()));
        }
        Collections.reverse(feed);
        state.put("feed", feed);
        state.put("moments", moments);
        if (!seed) return;
        String[] texts = {"周末去了西湖，天气很好。", "新开的咖啡馆推荐给大家。", "今天跑完了第一个半马！"};
        ApiServer.putFile(RUN_VIDEO, clip());
        for (int i = 0; i < FRIENDS.length; i++) {
            // The last friend's run comes with a video.
            boolean video = i == FRIENDS.length - 1;
            Map<String, Object> m = moment(state, FRIENDS[i][0], texts[i], video ? 2 : 0,
                    new ArrayList<>(video ? List.of(RUN_VIDEO) : List.of()), 0, new ArrayList<>());
            if (i == 0) ((List<Object>) m.get("likes")).add(map("uid", FRIENDS[1][0], "name", FRIENDS[1][1]));
            moments.add(m);
        }
    }

    /** A stand-in video file: an MP4 "ftyp" box, then an "mdat" box of 64 KiB of frame bytes. */
    private static byte[] clip() {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 65536);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isomavc1".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 65536).put("mdat".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 65536; i++) b.put((byte) (i * 31 >> 3));
        return b.array();
    }

    private static String name(String uid) {
        for (String[] f : FRIENDS) if (f[0].equals(uid)) return f[1];
        return uid;
    }

    private static String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> moment(Map<String, Object> state, String uid, String content, int mediaType, List<String> media, int visibility, List<String> audience) {
        long id;
        synchronized (state) {
            id = ((long[]) state.get("nextId"))[0]++;
        }
        return map("id", id, "author_uid", uid, "content", content, "media_type", mediaType, "media_urls", media, "visibility", visibility,
                "audience_uids", audience, "location_name", "", "created_at", time(), "status", 1,
                "likes", Collections.synchronizedList(new ArrayList<>()), "comments", Collections.synchronizedList(new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    private static boolean visible(Map<String, Object> m, String viewer) {
        String author = (String) m.get("author_uid");
        if (author.equals(viewer)) return true;
        Set<String> hidden = ((Map<String, Set<String>>) state().get("hidden")).get(viewer);
        if (hidden != null && hidden.contains(author)) return false;
        int visibility = (int) m.get("visibility");
        boolean inAudience = ((List<String>) m.get("audience_uids")).contains(viewer);
        return visibility == 0 || (visibility == 2 && inAudience) || (visibility == 3 && !inAudience);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject view(Map<String, Object> m, String viewer) {
        JSONObject o = new JSONObject(new HashMap<>(m));
        String author = (String) m.get("author_uid");
        o.remove("author_uid");
        o.remove("audience_uids");
        o.put("author", map("uid", author, "name", name(author), "avatar", "users/" + author + "/avatar"));
        o.put("can_delete", author.equals(viewer));
        boolean liked = false;
        for (Map<String, Object> like : (List<Map<String, Object>>) m.get("likes")) liked |= viewer.equals(like.get("uid"));
        o.put("liked_by_me", liked);
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(String id, String viewer) {
        for (Map<String, Object> m : (List<Map<String, Object>>) state().get("moments")) {
            if (String.valueOf(m.get("id")).equals(id) && visible(m, viewer)) return m;
        }
        return null;
    }

    /** Answers the social paths; false for any other path. */
    @SuppressWarnings("unchecked")
    static boolean handle(HttpExchange ex, String method, String path, Map<String, String> q, String uid) throws IOException {
        String[] p = path.split("/");
        if (p.length < 3 || !List.of("moments", "feeds", "collections").contains(p[2])) return false;
        Map<String, Object> state = state();
        List<Map<String, Object>> moments = (List<Map<String, Object>>) state.get("moments");
        String route = method + " " + path.replaceAll("^/v1/moments/hidden_users/[^/]+$", "/v1/moments/hidden_users/*").replaceAll("/\\d+", "/#");
        JSONObject body = method.equals("POST") ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        Map<String, Object> m = p.length > 3 ? find(p[3], uid) : null;
        switch (route) {
            case "GET /v1/moments": {
                long before = Long.parseLong(q.getOrDefault("before_id", "0"));
                int limit = Math.max(1, Math.min(50, Integer.parseInt(q.getOrDefault("limit", "20"))));
                List<JSONObject> page = new ArrayList<>();
                boolean more = false;
                synchronized (moments) {
                    for (int i = moments.size() - 1; i >= 0; i--) {
                        Map<String, Object> item = moments.get(i);
                        if ((before > 0 && (long) item.get("id") >= before) || !visible(item, uid)) continue;
                        if (page.size() == limit) {
                            more = true;
                            break;
                        }
                        page.add(view(item, uid));
                    }
                }
                return json(ex, 200, map("list", page, "next_before_id", more ? page.get(page.size() - 1).getLongValue("id") : 0L));
            }
            case "POST /v1/moments": {
                List<String> media = strings(body, "media_urls"), audience = strings(body, "audience_uids");
                int type = body.getIntValue("media_type"), visibility = body.getIntValue("visibility");
                String content = body.getString("content") == null ? "" : body.getString("content").trim();
                if ((content.isEmpty() && media.isEmpty()) || content.length() > 5000 || type != (media.isEmpty() ? 0 : type) || type < 0 || type > 2
                        || (type == 1 && media.size() > 9) || (type == 2 && media.size() != 1) || visibility < 0 || visibility > 3
                        || (visibility >= 2 && audience.isEmpty())) {
                    return json(ex, 400, map("status", 400, "msg", "朋友圈内容不完整"));
                }
                Map<String, Object> created = moment(state, uid, content, type, media, visibility, audience);
                moments.add(created);
                return json(ex, 200, map("id", created.get("id")));
            }
            case "GET /v1/moments/#":
                return m == null ? missing(ex) : json(ex, 200, view(m, uid));
            case "DELETE /v1/moments/#":
                if (m == null) return missing(ex);
                if (!uid.equals(m.get("author_uid"))) return json(ex, 403, map("status", 403, "msg", "只能删除自己的朋友圈"));
                moments.remove(m);
                return ok(ex);
            case "POST /v1/moments/#/likes":
            case "DELETE /v1/moments/#/likes":
                if (m == null) return missing(ex);
                List<Map<String, Object>> likes = (List<Map<String, Object>>) m.get("likes");
                synchronized (likes) {
                    likes.removeIf(like -> uid.equals(like.get("uid")));
                    if (method.equals("POST")) likes.add(map("uid", uid, "name", name(uid)));
                }
                return ok(ex);
            case "POST /v1/moments/#/comments": {
                if (m == null) return missing(ex);
                String content = body.getString("content") == null ? "" : body.getString("content").trim();
                long replyTo = body.getLongValue("reply_comment_id");
                List<Map<String, Object>> comments = (List<Map<String, Object>>) m.get("comments");
                Map<String, Object> reply = null;
                for (Map<String, Object> c : comments) if ((long) c.get("id") == replyTo) reply = c;
                if (content.isEmpty() || content.length() > 1000 || (replyTo != 0 && reply == null)) {
                    return json(ex, 400, map("status", 400, "msg", "评论内容无效"));
                }
                long id;
                synchronized (state) {
                    id = ((long[]) state.get("nextId"))[0]++;
                }
                Map<String, Object> author = reply == null ? null : (Map<String, Object>) reply.get("author");
                comments.add(map("id", id, "content", content, "created_at", time(), "author", map("uid", uid, "name", name(uid)),
                        "reply_uid", author == null ? "" : author.get("uid"), "reply_name", author == null ? "" : author.get("name"), "reply_comment_id", replyTo));
                return json(ex, 200, map("id", id));
            }
            case "POST /v1/moments/hidden_users/*":
            case "DELETE /v1/moments/hidden_users/*": {
                Set<String> hidden = ((Map<String, Set<String>>) state.get("hidden")).computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
                if (method.equals("POST")) hidden.add(p[4]);
                else hidden.remove(p[4]);
                return ok(ex);
            }
            case "GET /v1/feeds": {
                List<Map<String, Object>> feed = (List<Map<String, Object>>) state.get("feed");
                int size = Math.max(1, Integer.parseInt(q.getOrDefault("page_size", "20")));
                int from = Math.max(0, Integer.parseInt(q.getOrDefault("page_index", "1")) - 1) * size;
                return json(ex, 200, feed.subList(Math.min(from, feed.size()), Math.min(from + size, feed.size())));
            }
            case "POST /v1/collections": {
                String key = body.getString("unique_key");
                if (key == null || key.isEmpty() || body.get("payload") == null) return json(ex, 400, map("status", 400, "msg", "收藏内容无效"));
                ((Map<String, Map<String, Object>>) state.get("collections")).put(uid + ":" + key, new HashMap<>(body));
                return ok(ex);
            }
            default:
                return false;
        }
    }

    private static List<String> strings(JSONObject body, String key) {
        return body.getJSONArray(key) == null ? new ArrayList<>() : new ArrayList<>(body.getJSONArray(key).toJavaList(String.class));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new ConcurrentHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static boolean missing(HttpExchange ex) throws IOException {
        return json(ex, 404, map("status", 404, "msg", "朋友圈不存在或不可见"));
    }

    private static boolean ok(HttpExchange ex) throws IOException {
        return json(ex, 200, map("status", 200, "msg", ""));
    }

    private static boolean json(HttpExchange ex, int code, Object body) throws IOException {
        ApiServer.json(ex, code, JSON.toJSONString(body));
        return true;
    }
}
