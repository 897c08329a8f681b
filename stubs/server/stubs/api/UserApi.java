package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the API's own-account calls (/v1/user/...: settings, real-name verification, the
 * login-password check before biometric login), the help center (/v1/help/...) and group avatar
 * uploads, served by ApiServer for signed-in users. State is per uid and in memory, kept in JDK
 * maps so that every Robolectric sandbox's copy of this class shares it. The one seeded account,
 * u_me (name 我, phone 13800138000, zone 0086), has the login password abc12345; a real-name submission is checked (name, ID number
 * pattern and check digit) and then counts as verified. refuseSettings(uid, n) makes the uid's next n
 * setting writes answer 503, as an overloaded server does.
 */
public final class UserApi {
    private static final String[] SETTINGS = {"search_by_phone", "search_by_short", "stealth", "hide_last_seen", "offline_protection"};
    private static final Map<String, String> PASSWORDS = Map.of("u_me", "abc12345");
    /** Seeded accounts: uid to name, phone (the login name) and zone. */
    private static final Map<String, String[]> ACCOUNTS = Map.of("u_me", new String[]{"我", "13800138000", "0086"});
    /** Question, answer, keywords (|-separated); the last one hands over to support. */
    private static final String[][] HELP = {
            {"如何修改登录密码？", "在「账号与安全 > 登录密码」中验证身份后即可设置新密码。", "密码|改密"},
            {"收不到新消息通知怎么办？", "请在系统设置中允许本应用发送通知，并确认应用内的新消息通知已开启。", "通知|提醒|收不到"},
            {"如何进行实名认证？", "在「账号与安全 > 实名认证」中填写姓名和身份证号码并提交即可。", "实名|认证|身份证"},
            {"如何更换群头像？", "在群聊资料中点击群头像，选择「更换头像」，裁剪后保存即可。", "群头像|头像"},
            {"如何开启面容登录？", "在「账号与安全」中打开面容登录，验证登录密码和生物识别后即可开启。", "面容|指纹|生物识别"},
            {"转人工客服", "正在为你转接人工客服，请点击下方按钮联系客服。", "人工|客服"},
    };
    private static final String[] SENSITIVE = {"封号", "冻结", "被盗", "诈骗", "退款", "投诉"};

    private UserApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.api.user", k -> new ConcurrentHashMap<String, Object>());
    }

    /** The avatar uploaded for this avatar path (/v1/groups/NO/avatar), else fallback. */
    static byte[] avatar(String path, byte[] fallback) {
        Object data = state().get("avatar:" + path);
        return data == null ? fallback : (byte[]) data;
    }

    public static void refuseSettings(String uid, int writes) {
        state().put("refuse:" + uid, new AtomicInteger(writes));
    }

    /** The seeded account of uid (name, phone, zone), or null. */
    public static String[] account(String uid) {
        return ACCOUNTS.get(uid);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(String uid) {
        return (Map<String, Object>) state().computeIfAbsent("setting:" + uid, k -> {
            Map<String, Object> s = new ConcurrentHashMap<>();
            for (String key : SETTINGS) s.put(key, 0);
            return s;
        });
    }

    static boolean handle(HttpExchange ex, String method, String path, Map<String, String> q, String uid) throws IOException {
        if (method.equals("POST") && path.matches("/v1/groups/[^/]+/avatar")) {
            byte[] image = ApiServer.filePart(ex);
            if (image == null || image.length == 0) return json(ex, 400, Map.of("status", 400, "msg", "请上传图片"));
            state().put("avatar:" + path, image);
            return json(ex, 200, Map.of("status", 200, "msg", ""));
        }
        if (!path.startsWith("/v1/user/") && !path.startsWith("/v1/help/")) return false;
        JSONObject body = method.equals("GET") ? new JSONObject() : JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body == null) body = new JSONObject();
        switch (method + " " + path) {
            case "GET /v1/user/my/setting":
                return json(ex, 200, settings(uid));
            case "PUT /v1/user/my/setting":
                AtomicInteger refuse = (AtomicInteger) state().get("refuse:" + uid);
                if (refuse != null && refuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    return json(ex, 503, Map.of("status", 503, "msg", "服务繁忙"));
                }
                for (String key : body.keySet()) {
                    Object value = body.get(key);
                    if (!List.of(SETTINGS).contains(key) || !(value instanceof Integer) || ((int) value != 0 && (int) value != 1)) {
                        return json(ex, 400, Map.of("status", 400, "msg", "设置项无效"));
                    }
                }
                settings(uid).putAll(body);
                return json(ex, 200, Map.of("status", 200, "msg", ""));
            case "GET /v1/user/realname":
                return json(ex, 200, realName(uid));
            case "POST /v1/user/realname":
                String name = body.getString("real_name") == null ? "" : body.getString("real_name").trim();
                String id = body.getString("id_number") == null ? "" : body.getString("id_number").trim().toUpperCase();
                if (!(Boolean) realName(uid).get("can_submit")) return json(ex, 400, Map.of("status", 400, "msg", "已完成实名认证"));
                if (name.length() < 2) return json(ex, 400, Map.of("status", 400, "msg", "姓名无效"));
                if (!validId(id)) return json(ex, 400, Map.of("status", 400, "msg", "身份证号码无效"));
                state().put("realname:" + uid, new String[]{name, id});
                return json(ex, 200, realName(uid));
            case "POST /v1/user/biometric/verify_password":
                String password = PASSWORDS.get(uid);
                if (password == null) return json(ex, 400, Map.of("status", 400, "msg", "账号未设置登录密码"));
                if (!password.equals(body.getString("password"))) return json(ex, 400, Map.of("status", 400, "msg", "登录密码错误"));
                return json(ex, 200, Map.of("status", 200, "msg", ""));
            case "GET /v1/help/articles":
                List<Map<String, Object>> articles = new ArrayList<>();
                for (int i = 0; i < HELP.length; i++) articles.add(article(i));
                return json(ex, 200, articles);
            case "POST /v1/help/query":
                return json(ex, 200, answer(body.getString("question") == null ? "" : body.getString("question").trim()));
            default:
                return false;
        }
    }

    private static Map<String, Object> realName(String uid) {
        String[] verified = (String[]) state().get("realname:" + uid);
        Map<String, Object> status = new HashMap<>();
        status.put("phone_binding_required", false);
        status.put("can_submit", verified == null);
        status.put("status_text", verified == null ? "未认证" : "已认证");
        if (verified != null) {
            status.put("masked_real_name", verified[0].charAt(0) + "*".repeat(verified[0].length() - 1));
            status.put("masked_id_number", verified[1].substring(0, 3) + "*".repeat(verified[1].length() - 7) + verified[1].substring(verified[1].length() - 4));
        }
        return status;
    }

    /** 15 digits, or 17 digits and the ISO 7064 MOD 11-2 check character. */
    private static boolean validId(String id) {
        if (id.matches("[0-9]{15}")) return true;
        if (!id.matches("[0-9]{17}[0-9X]")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static Map<String, Object> article(int i) {
        return Map.of("question", HELP[i][0], "transfer_to_support", i == HELP.length - 1 ? 1 : 0);
    }

    /**
     * The article whose keywords the question hits most answers it, the others follow as
     * suggestions; sensitive topics, the support article and questions nothing matches go to
     * support.
     */
    private static Map<String, Object> answer(String question) {
        int best = -1, bestHits = 0;
        for (int i = 0; i < HELP.length; i++) {
            int hits = 0;
            for (String word : HELP[i][2].split("\\|")) if (question.contains(word)) hits++;
            if (hits > bestHits) {
                best = i;
                bestHits = hits;
            }
        }
        boolean sensitive = false;
        for (String word : SENSITIVE) sensitive |= question.contains(word);
        List<Map<String, Object>> suggestions = new ArrayList<>();
        for (int i = 0; i < HELP.length; i++) if (i != best) suggestions.add(article(i));
        Map<String, Object> result = new HashMap<>();
        result.put("answer", best < 0 ? "暂时没有找到相关答案，你可以换个说法，或联系人工客服。" : HELP[best][1]);
        result.put("transfer_to_support", best < 0 || best == HELP.length - 1 || sensitive ? 1 : 0);
        result.put("suggestions", suggestions);
        return result;
    }

    private static boolean json(HttpExchange ex, int code, Object body) throws IOException {
        ApiServer.json(ex, code, JSON.toJSONString(body));
        return true;
    }
}
