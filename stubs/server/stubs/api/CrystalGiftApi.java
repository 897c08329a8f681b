package stubs.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.im.ImServer;

/**
 * Stand-in for the API's diamond (brick) account and crystal gifts, served by ApiServer for
 * signed-in users: the wallet's pay password (GET /v1/user/wallet, PUT /v1/user/wallet/payPwd),
 * the account and its ledger (/v1/user/brick/account, /v1/user/brick/ledger), sending a gift to a
 * personal chat (POST /v1/user/brick/envelopes: checks the pay password, deducts, and delivers the
 * type-9 message through the IM stand-in to both ends), claiming it once
 * (POST .../envelopes/{id}/claims) and its detail with the claim records (GET .../envelopes/{id}). Amounts are decimal strings with two
 * places, held as minor units. Every account starts with 1000.00 diamonds; a gift not claimed in 24
 * hours goes back to its sender. The state is JDK maps in the system properties, so every
 * Robolectric sandbox's copy of this class shares it.
 */
public final class CrystalGiftApi {
    private static final long START_BALANCE = 100000;
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private CrystalGiftApi() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.api.brick", k -> new ConcurrentHashMap<String, Object>());
    }

    public static boolean handle(HttpExchange ex, String method, String path, String uid) throws IOException {
        if (!path.startsWith("/v1/user/wallet") && !path.startsWith("/v1/user/brick/")) return false;
        synchronized (state().computeIfAbsent("lock", k -> new Object())) {
            String route = method + " " + path;
            if (route.equals("GET /v1/user/wallet")) return reply(ex, 200, new JSONObject().fluentPut("pay_pwd_set", state().containsKey("pwd:" + uid)));
            if (route.equals("GET /v1/user/brick/account")) return ok(ex, account(uid));
            if (route.equals("GET /v1/user/brick/ledger")) return ok(ex, new JSONObject().fluentPut("list", ledger(uid)));
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) body = new JSONObject();
            if (route.equals("PUT /v1/user/wallet/payPwd")) return setPassword(ex, uid, body);
            if (route.equals("POST /v1/user/brick/envelopes")) return send(ex, uid, body);
            String id = path.replaceFirst("^/v1/user/brick/envelopes/", "").replaceFirst("/claims$", "");
            Map<String, Object> envelope = envelope(id);
            if (id.contains("/") || envelope == null) return fail(ex, 404, "红包不存在");
            if (route.endsWith("/claims") && method.equals("POST")) return claim(ex, uid, envelope);
            return method.equals("GET") ? ok(ex, detail(uid, envelope)) : fail(ex, 404, "接口不存在");
        }
    }

    private static boolean setPassword(HttpExchange ex, String uid, JSONObject body) throws IOException {
        String old = (String) state().get("pwd:" + uid), pwd = body.getString("pay_pwd");
        if (old != null && !old.equals(body.getString("old_pay_pwd"))) return fail(ex, 400, "原支付密码错误");
        if (pwd == null || !pwd.matches("[0-9]{6}")) return fail(ex, 400, "支付密码须为6位数字");
        state().put("pwd:" + uid, pwd);
        return reply(ex, 200, new JSONObject().fluentPut("status", 200));
    }

    private static boolean send(HttpExchange ex, String uid, JSONObject body) throws IOException {
        String requestKey = "request:" + uid + ":" + body.getString("request_id");
        if (body.getString("request_id") == null) return fail(ex, 400, "参数错误");
        if (state().containsKey(requestKey)) return ok(ex, detail(uid, envelope((String) state().get(requestKey))));
        Object pwd = state().get("pwd:" + uid);
        if (pwd == null) return fail(ex, 400, "请先设置支付密码");
        if (!pwd.equals(body.getString("pay_password"))) return fail(ex, 400, "支付密码错误");
        String to = body.getString("recipient_uid");
        long amount = minor(body.getString("total_amount"));
        if (body.getIntValue("channel_type") != 1 || to == null || to.isEmpty() || to.equals(uid) || !to.equals(body.getString("channel_id")) || body.getIntValue("count") != 1)
            return fail(ex, 400, "参数错误");
        if (amount <= 0) return fail(ex, 400, "钻石数量无效");
        if (balance(uid)[0] < amount) return fail(ex, 400, "钻石余额不足");
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> envelope = new ConcurrentHashMap<>();
        envelope.put("id", id);
        envelope.put("sender_uid", uid);
        envelope.put("recipient_uid", to);
        envelope.put("total", amount);
        envelope.put("remark", body.getString("remark") == null ? "" : body.getString("remark"));
        envelope.put("created", System.currentTimeMillis());
        envelope.put("records", new ArrayList<Map<String, Object>>());
        state().put("envelope:" + id, envelope);
        state().put(requestKey, id);
        move(uid, -amount, "SEND", body.getString("request_id"));
        JSONObject content = new JSONObject().fluentPut("asset_type", "BRICK").fluentPut("envelope_id", id).fluentPut("envelope_type", 1)
                .fluentPut("remark", envelope.get("remark")).fluentPut("recipient_uid", to).fluentPut("total_amount", amount(amount))
                .fluentPut("gift_type_name", "钻石红包").fluentPut("my_gift_status_name", "领取钻石").fluentPut("precision_version", 2);
        ImServer.deliverFromServer(uid, to, new JSONObject().fluentPut("type", 9).fluentPut("content", content).toJSONString());
        return ok(ex, detail(uid, envelope));
    }

    @SuppressWarnings("unchecked")
    private static boolean claim(HttpExchange ex, String uid, Map<String, Object> envelope) throws IOException {
        if (!uid.equals(envelope.get("recipient_uid"))) return fail(ex, 403, "这个红包不是发给你的");
        List<Map<String, Object>> records = (List<Map<String, Object>>) envelope.get("records");
        if (!records.isEmpty()) return fail(ex, 400, "红包已领取，不能重复领取");
        if (envelope.containsKey("refunded")) return fail(ex, 400, "红包已过期");
        long amount = (Long) envelope.get("total");
        Map<String, Object> record = new ConcurrentHashMap<>();
        record.put("uid", uid);
        record.put("user_name", uid);
        record.put("quantity_amount", amount(amount));
        record.put("created_at", time(System.currentTimeMillis()));
        records.add(record);
        move(uid, amount, "CLAIM", (String) envelope.get("id"));
        return ok(ex, detail(uid, envelope));
    }

    /** The gift as uid sees it: status 1 open, 2 claimed, 3 returned to the sender. */
    @SuppressWarnings("unchecked")
    private static JSONObject detail(String uid, Map<String, Object> envelope) {
        List<Map<String, Object>> records = (List<Map<String, Object>>) envelope.get("records");
        boolean claimed = !records.isEmpty(), refunded = envelope.containsKey("refunded"), sender = uid.equals(envelope.get("sender_uid"));
        String total = amount((Long) envelope.get("total"));
        int status = claimed ? 2 : refunded ? 3 : 1;
        String name = claimed ? (sender ? "已被领取" : "已领取") : refunded ? "已过期退回" : (sender ? "等待对方领取" : "待领取");
        JSONObject detail = new JSONObject().fluentPut("uid", envelope.get("sender_uid")).fluentPut("gift_id", envelope.get("id"))
                .fluentPut("title", envelope.get("sender_uid") + "的钻石红包").fluentPut("describe", envelope.get("remark"))
                .fluentPut("my_gift_status", status).fluentPut("my_gift_status_name", name).fluentPut("gift_type", 1).fluentPut("asset_type", "BRICK")
                .fluentPut("total_amount", total).fluentPut("remaining_amount", claimed || refunded ? "0.00" : total)
                .fluentPut("record_title", "1个红包共" + total + "钻石，" + (claimed ? "已被领取" : "未被领取"))
                .fluentPut("end_desc", status == 1 ? "未领取的钻石24小时后退回" : "")
                .fluentPut("record_list", JSON.toJSON(records));
        if (claimed && uid.equals(envelope.get("recipient_uid"))) {
            detail.put("my_quantity_amount", total);
            detail.put("my_quantity_title", "已存入钻石账户");
            detail.put("my_claim_status", 1);
        }
        return detail;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> envelope(String id) {
        Map<String, Object> envelope = (Map<String, Object>) state().get("envelope:" + id);
        // Returns an unclaimed gift to its sender once it is a day old.
        if (envelope != null && !envelope.containsKey("refunded") && ((List<?>) envelope.get("records")).isEmpty()
                && System.currentTimeMillis() - (Long) envelope.get("created") >= DAY_MS) {
            envelope.put("refunded", true);
            move((String) envelope.get("sender_uid"), (Long) envelope.get("total"), "REFUND", id);
        }
        return envelope;
    }

    /** {available, frozen} in minor units; a new account gets its starting diamonds. */
    private static long[] balance(String uid) {
        long[] balance = (long[]) state().get("account:" + uid);
        if (balance != null) return balance;
        state().put("account:" + uid, new long[]{0, 0});
        move(uid, START_BALANCE, "ADJUST", "start");
        return (long[]) state().get("account:" + uid);
    }

    private static void move(String uid, long delta, String scene, String requestId) {
        long[] balance = balance(uid);
        Map<String, Object> entry = new ConcurrentHashMap<>();
        entry.put("tx_id", UUID.randomUUID().toString());
        entry.put("request_id", requestId);
        entry.put("scene", scene);
        entry.put("status", "SUCCESS");
        entry.put("available_delta_amount", amount(delta));
        entry.put("frozen_delta_amount", "0.00");
        entry.put("available_before_amount", amount(balance[0]));
        entry.put("available_after_amount", amount(balance[0] + delta));
        entry.put("frozen_before_amount", amount(balance[1]));
        entry.put("frozen_after_amount", amount(balance[1]));
        entry.put("created_at", time(System.currentTimeMillis()));
        balance[0] += delta;
        ledger(uid).add(0, entry);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> ledger(String uid) {
        return (List<Map<String, Object>>) state().computeIfAbsent("ledger:" + uid, k -> new ArrayList<Map<String, Object>>());
    }

    private static JSONObject account(String uid) {
        long[] balance = balance(uid);
        return new JSONObject().fluentPut("uid", uid).fluentPut("available_amount", amount(balance[0]))
                .fluentPut("frozen_amount", amount(balance[1])).fluentPut("status", "ACTIVE").fluentPut("version", String.valueOf(ledger(uid).size()));
    }

    /** "12.5" is 1250; anything but a plain decimal with at most two places is -1. */
    private static long minor(String amount) {
        if (amount == null || !amount.matches("[0-9]{1,15}(\\.[0-9]{1,2})?")) return -1;
        String[] parts = (amount + ".").split("\\.", -1);
        return Long.parseLong(parts[0]) * 100 + Long.parseLong((parts[1] + "00").substring(0, 2));
    }

    private static String amount(long minor) {
        long abs = Math.abs(minor);
        return (minor < 0 ? "-" : "") + abs / 100 + "." + String.format("%02d", abs % 100);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static boolean ok(HttpExchange ex, JSONObject data) throws IOException {
        return reply(ex, 200, new JSONObject().fluentPut("status", 200).fluentPut("data", data));
    }

    private static boolean fail(HttpExchange ex, int code, String msg) throws IOException {
        return reply(ex, code, new JSONObject().fluentPut("status", code).fluentPut("msg", msg));
    }

    private static boolean reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        ApiServer.json(ex, code, body.toJSONString());
        return true;
    }
}
