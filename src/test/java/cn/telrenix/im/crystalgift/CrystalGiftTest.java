/*
 * Exercises crystal gifts and the diamond account through real Activities and dialogs under
 * Robolectric, against an ImServer on ImServer.PORT (which checks tokens with
 * ApiServer.checkToken) and the HTTP API. Each test sets up server state with direct OkHttp calls
 * that carry uid and token headers, then drives the screens by clicks. It waits with StandIn.until
 * for asynchronous results before asserting on views, toasts, started intents and balances. My
 * balance starts at 1000.00, as the refused payment shows, so expected balances are that figure
 * moved by the gifts sent or claimed. Helpers open the chat and the send and confirm dialogs,
 * collect visible views from a dialog and build gift request bodies.
 */
package cn.telrenix.im.crystalgift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.message.ConnectionHolder;
import com.lorvevan.wukongim.message.ImPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.dialog.ConfirmCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.SendCrystalGiftDialog;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.BrickAccountActivity;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.api.ApiServer;
import stubs.im.ImServer;
import wkim.protocol.RecvPacket;

/** Crystal gifts and the diamond account, through the app's screens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CrystalGiftTest {
    /**
     * System.nanoTime makes the user id new for every test instance, so balances and passwords set
     * by earlier tests do not carry over. friend is derived from it.
     */
    private final String me = "u_gift_" + System.nanoTime(), friend = me + "_friend";
    private String token;
    private ImServer server;

    @Before
    public void start() throws Exception {
        // The token from login signs every api call made as me.
        token = StandIn.login(me);
        // A new server is created for each test, and stop closes it.
        server = new ImServer(ImServer.PORT, ApiServer::checkToken);
    }

    @After
    public void stop() throws IOException {
        // The session is cleared before reconnectNow and the server is closed last, so the next
        // test's login starts from an empty session and a new server.
        WKConfig.getInstance().setSession("", "");
        ConnectionHolder.connection.reconnectNow();
        server.close();
    }

    /**
     * Pays 12.50 from the personal chat. With the starting 1000.00 the account must then read
     * 987.50, and friend, connected as an ImPeer, must receive the gift message from me.
     */
    @Test
    public void giftSentFromPersonalChatReachesFriendAndBalanceFalls() throws Exception {
        // The pay password must exist before confirming, since the confirmation is checked against
        // it.
        api(me, token, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"123456\"}");
        // ImPeer puts friend online on the server, and packets delivered to friend collect in
        // peer.received. try-with-resources closes the peer when the test ends.
        try (ImPeer peer = new ImPeer(server, friend)) {
            ConfirmCrystalGiftDialog confirm = confirmFromChat("12.5");
            confirmWith(confirm, "123456");
            // The dialog closing marks an accepted payment; a refused one leaves it open.
            StandIn.until(() -> !confirm.isShowing());
            assertFalse(confirm.isShowing());
            assertEquals("987.50", api(me, token, "GET", "user/brick/account", null).getJSONObject("data").getString("available_amount"));
            // poll returns null after 10 seconds without a packet, which assertNotNull then
            // reports.
            RecvPacket gift = (RecvPacket) peer.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(gift);
            assertEquals(me, gift.fromUID);
            JSONObject payload = JSON.parseObject(gift.payload);
            // 9 is the same type the hand-built gift in
            // exclusiveGiftForSomeoneElseOpensDetailsOnly carries.
            assertEquals(9, payload.getIntValue("type"));
            // The typed "12.5" arrives normalised to two places.
            assertEquals("12.50", payload.getJSONObject("content").getString("total_amount"));
            assertEquals(friend, payload.getJSONObject("content").getString("recipient_uid"));
        }
    }

    /**
     * A wrong password must leave the balance at 1000.00 and the dialog open. A retry on the same
     * dialog with the right password then takes 3, leaving 997.00.
     */
    @Test
    public void wrongPayPasswordIsRefusedAndConfirmStaysForRetry() throws Exception {
        api(me, token, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"123456\"}");
        ConfirmCrystalGiftDialog confirm = confirmFromChat("3");
        confirmWith(confirm, "654321");
        // The positive button is enabled again once the refused request has been answered. This
        // wait, not the dialog closing, marks the end of the first attempt.
        StandIn.until(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(confirm.isShowing());
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("1000.00", api(me, token, "GET", "user/brick/account", null).getJSONObject("data").getString("available_amount"));
        confirmWith(confirm, "123456");
        StandIn.until(() -> !confirm.isShowing());
        assertEquals("997.00", api(me, token, "GET", "user/brick/account", null).getJSONObject("data").getString("available_amount"));
    }

    /**
     * Friend sends 5 to me. One claim from the chat cell adds it (1000.00 + 5 = 1005.00) and
     * changes the cell, and a second claim through the model answers 400 without paying again.
     */
    @Test
    public void friendClaimsGiftOnceFromChatCell() throws Exception {
        // The IM link must be up so the friend's gift message reaches my app.
        connect();
        String giftId = sendAsFriend("5");
        Activity chat = chatWithGift();
        TextView title = chat.findViewById(R.id.crystal_gift_title_tv);
        // The title is the remark that sendAsFriend adds to the body.
        assertEquals("生日快乐", title.getText().toString());
        // The colour before claiming is kept to compare against the reopened chat.
        int unclaimed = iconColour(chat);
        assertNotEquals(chat.getColor(R.color.crystal_gift_red), unclaimed);
        chat.findViewById(R.id.crystal_gift_bubble_layout).performClick();
        Dialog receive = ShadowDialog.getLatestDialog();
        assertTrue(receive instanceof ReceiveCrystalGiftDialog);
        View open = receive.findViewById(R.id.open_crystal_gift_i_v);
        // A click before the button is enabled would not start the claim, so the test waits for
        // it.
        StandIn.until(open::isEnabled);
        open.performClick();
        StandIn.until(() -> !receive.isShowing());
        // A successful claim starts the detail screen with the gift's id.
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(CrystalGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(giftId, detail.getStringExtra("giftId"));
        assertEquals("1005.00", api(me, token, "GET", "user/brick/account", null).getJSONObject("data").getString("available_amount"));
        // The detail screen the claim opened stores the final state; the chat shows it from then on.
        Robolectric.buildActivity(CrystalGiftDetailActivity.class, detail).setup();
        // Waits for the detail screen's load to write status 2 to the store for this gift and
        // message.
        StandIn.until(() -> CrystalGiftStateStore.getInstance().getState(giftId, detail.getStringExtra("messageID")).status == 2);
        assertEquals(2, CrystalGiftStateStore.getInstance().getState(giftId, detail.getStringExtra("messageID")).status);
        // A chat built again from the same intent reads the stored state, so its cell shows the
        // claimed subtitle and a different icon colour.
        Activity reopened = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        StandIn.until(() -> reopened.findViewById(R.id.crystal_gift_sub_title_tv) != null);
        assertEquals("已领取", ((TextView) reopened.findViewById(R.id.crystal_gift_sub_title_tv)).getText().toString());
        assertNotEquals(unclaimed, iconColour(reopened));

        // A one-element array lets the lambda write the callback's code. 0 means no answer has
        // come yet.
        int[] second = new int[1];
        CrystalGiftModel.getInstance().openCrystalGift(giftId, (code, msg) -> second[0] = code);
        StandIn.until(() -> second[0] != 0);
        // The repeated claim gets 400, and the balance stays at 1005.00.
        assertEquals(400, second[0]);
        assertEquals("1005.00", api(me, token, "GET", "user/brick/account", null).getJSONObject("data").getString("available_amount"));
    }

    /** The sender's own gift comes back to its chat (the API delivers it to both ends); its cell opens the detail. */
    @Test
    public void sentGiftShowsInSendersChatAndOpensItsDetail() throws Exception {
        connect();
        api(me, token, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"123456\"}");
        // Pays 4 to friend, and the gift then arrives in my own chat with friend.
        confirmWith(confirmFromChat("4"), "123456");
        Activity chat = chatWithGift();
        // The first stored message in the personal channel (channel type 1) with friend comes from
        // me.
        assertEquals(me, WKIM.getInstance().getMsgManager().getWithChannel(friend, (byte) 1).get(0).fromUID);
        // Clicking my own gift's cell starts the detail screen directly.
        chat.findViewById(R.id.crystal_gift_bubble_layout).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(CrystalGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    /** The state the detail screen reads reaches the open chat's cell at once (endpoint refresh_crystal_gift). */
    @Test
    public void detailScreenRebindsTheOpenChatsCell() throws Exception {
        connect();
        String giftId = sendAsFriend("2");
        Activity chat = chatWithGift();
        // This messageID, paired with giftId, is the key the state store is read with.
        String messageID = WKIM.getInstance().getMsgManager().getWithChannel(friend, (byte) 1).get(0).messageID;
        // The cell's own read (still unclaimed) is done before the claim.
        StandIn.until(() -> CrystalGiftStateStore.getInstance().getState(giftId, messageID) != null);
        // The claim goes straight to the API, so the open chat learns of it from the detail
        // screen's read and not from a click of its own.
        api(me, token, "POST", "user/brick/envelopes/" + giftId + "/claims", "{}");
        Robolectric.buildActivity(CrystalGiftDetailActivity.class, new Intent().putExtra("giftId", giftId).putExtra("messageID", messageID)).setup();
        // Waits for the subtitle of the still-open chat to change, without rebuilding it.
        StandIn.until(() -> "已领取".contentEquals(((TextView) chat.findViewById(R.id.crystal_gift_sub_title_tv)).getText()));
        assertEquals("已领取", ((TextView) chat.findViewById(R.id.crystal_gift_sub_title_tv)).getText().toString());
    }

    /**
     * A gift with envelope_type 4 and another user as recipient_uid is delivered by hand. Clicking
     * its cell must open no dialog and must start the detail screen.
     */
    @Test
    public void exclusiveGiftForSomeoneElseOpensDetailsOnly() throws Exception {
        connect();
        JSONObject content = new JSONObject().fluentPut("asset_type", "BRICK").fluentPut("envelope_id", "g-exclusive")
                .fluentPut("envelope_type", 4).fluentPut("recipient_uid", "u_someone_else").fluentPut("remark", "专属");
        // deliver sends this payload to me as if from friend, bypassing the API's send endpoint.
        server.deliver(friend, me, new JSONObject().fluentPut("type", 9).fluentPut("content", content).toJSONString());
        Activity chat = chatWithGift();
        // If the latest dialog is still this one after the click, the click opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.crystal_gift_bubble_layout).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(CrystalGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("g-exclusive", detail.getStringExtra("giftId"));
    }

    /** The app's IM link for me, as at start. */
    private void connect() throws InterruptedException {
        // Allows the app's IM connection before the message service is started.
        WKIMApplication.getInstance().isCanConnect = true;
        StandIn.startMessageService(null);
        // Waits until the server lists me as online, so messages delivered afterwards reach the
        // app.
        StandIn.until(() -> server.isOnline(me));
    }

    /** The chat with the friend once the friend's gift has arrived, its cell shown. */
    private Activity chatWithGift() throws InterruptedException {
        // Waits for a stored message in the personal channel (type 1) with friend, so the chat
        // built next already has it to render.
        StandIn.until(() -> !WKIM.getInstance().getMsgManager().getWithChannel(friend, (byte) 1).isEmpty());
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("channelId", friend).putExtra("channelType", (byte) 1)).setup().get();
        // The list binds asynchronously, so the cell's layout appears only after the gift has been
        // bound.
        StandIn.until(() -> chat.findViewById(R.id.crystal_gift_bubble_layout) != null);
        return chat;
    }

    @Test
    public void detailScreenListsClaimRecord() throws Exception {
        api(me, token, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"123456\"}");
        String giftId = api(me, token, "POST", "user/brick/envelopes", sendBody(friend, "8.8", "123456")).getJSONObject("data").getString("gift_id");
        // Friend claims with a newly issued session token.
        api(friend, ApiServer.issueSession(friend), "POST", "user/brick/envelopes/" + giftId + "/claims", "{}");
        Activity detail = Robolectric.buildActivity(CrystalGiftDetailActivity.class, new Intent()
                .putExtra("giftId", giftId).putExtra("messageID", "m1")).setup().get();
        RecyclerView records = detail.findViewById(R.id.recycler_record_view);
        StandIn.until(() -> records.getAdapter().getItemCount() > 0);
        // Without measure and layout the RecyclerView creates no child views, so getChildAt(0)
        // would be null.
        records.measure(0, 0);
        records.layout(0, 0, 1000, 1000);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals(friend, ((TextView) records.getChildAt(0).findViewById(R.id.record_name_tv)).getText().toString());
        // The record's amount shows with two places, 8.8 becoming 8.80, followed by a unit word.
        assertEquals("8.80钻石", ((TextView) records.getChildAt(0).findViewById(R.id.record_quantity_tv)).getText().toString());
        assertEquals(me + "的钻石红包", ((TextView) detail.findViewById(R.id.crystal_gift_detail_title_t_v)).getText().toString());
    }

    @Test
    public void accountScreenShowsBalanceAndLedger() throws Exception {
        api(me, token, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"123456\"}");
        // Sending 3 makes the available balance 997.00 and adds a ledger row.
        api(me, token, "POST", "user/brick/envelopes", sendBody(friend, "3", "123456"));
        Activity account = Robolectric.buildActivity(BrickAccountActivity.class).setup().get();
        ViewGroup ledger = account.findViewById(R.id.ledgerContainer);
        TextView available = account.findViewById(R.id.availableTv);
        // Balance and ledger are two requests: wait for both answers.
        StandIn.until(() -> ledger.getChildCount() == 2 && available.getText().length() > 0);
        assertEquals("997.00", available.getText().toString());
        assertEquals("冻结钻石：0.00", ((TextView) account.findViewById(R.id.frozenTv)).getText().toString());
        // The gift just sent is the first ledger row.
        assertEquals("发送钻石红包", ((TextView) ledger.getChildAt(0).findViewById(R.id.sceneTv)).getText().toString());
        // The delta text puts the available and frozen changes on two lines, with the send taking
        // 3.00 from available.
        assertEquals("可用 -3.00\n冻结 0.00", ((TextView) ledger.getChildAt(0).findViewById(R.id.deltaTv)).getText().toString());
        assertEquals("钻石账户调整", ((TextView) ledger.getChildAt(1).findViewById(R.id.sceneTv)).getText().toString());
    }

    /**
     * With no password set the dialog has two fields. After 123456 is set, the same entry opens a
     * three-field change dialog, and the new 654321 then pays a gift.
     */
    @Test
    public void payPasswordIsSetThenChanged() throws Exception {
        Activity account = Robolectric.buildActivity(BrickAccountActivity.class).setup().get();
        EditText[] set = passwordDialog(account, "设置支付密码");
        assertEquals(2, set.length);
        set[0].setText("123456");
        // 123465 differs from 123456, so the confirm field gets an error and the dialog stays
        // open.
        set[1].setText("123465");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("两次输入的新支付密码不一致", set[1].getError().toString());
        assertTrue(dialog.isShowing());
        set[1].setText("123456");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());

        // Once a password exists, the same entry opens the change dialog with old, new and repeat
        // fields.
        EditText[] change = passwordDialog(account, "修改支付密码");
        assertEquals(3, change.length);
        change[0].setText("123456");
        change[1].setText("654321");
        change[2].setText("654321");
        Dialog second = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) second).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> !second.isShowing());
        assertFalse(second.isShowing());
        // A gift paid with the changed password 654321 succeeds with status 200.
        assertEquals(200, api(me, token, "POST", "user/brick/envelopes", sendBody(friend, "1", "654321")).getIntValue("status"));
    }

    /** Opens the password dialog from the account screen and returns its fields. */
    private static EditText[] passwordDialog(Activity account, String title) throws InterruptedException {
        // The dialog shown before the click lets the wait tell a newly opened dialog apart from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        account.findViewById(R.id.payPasswordTv).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is matched against every visible TextView in the dialog, not a fixed id.
        assertTrue(views(dialog.getWindow().getDecorView(), TextView.class).stream().anyMatch(v -> title.contentEquals(v.getText())));
        // Fields come in tree order, which the callers index as new and confirm, or old, new and
        // repeat.
        return views(dialog.getWindow().getDecorView(), EditText.class).toArray(new EditText[0]);
    }

    /**
     * An empty amount brings a prompt, and each refused amount keeps the confirmation closed and
     * shows the same toast. "007" is accepted as 7.00.
     */
    @Test
    public void sendDialogAsksForAnAmountAndTakesOnlyPositiveOnesWithTwoPlaces() {
        Dialog send = sendDialogFromChat();
        // Clicking send with an empty field shows a prompt dialog, which is found by its text.
        send.findViewById(R.id.send_button).performClick();
        assertTrue(views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream().anyMatch(v -> "请输入钻石数量".contentEquals(v.getText())));
        // 0 is not positive, 1.234 has three decimal places and -1 is negative.
        for (String amount : new String[]{"0", "1.234", "-1"}) {
            ((EditText) send.findViewById(R.id.quantity_et)).setText(amount);
            send.findViewById(R.id.send_button).performClick();
            // Idling the main looper runs posted work, so the toast and any dialog exist before
            // the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmCrystalGiftDialog);
            assertEquals("\u94bb\u77f3\u91d1\u989d\u9700\u5927\u4e8e0\u3001\u6700\u591a\u4e24\u4f4d\u5c0f\u6570\u4e14\u4e0d\u80fd\u8d85\u8fc7\u4e0a\u9650", ShadowToast.getTextOfLatestToast());
        }
        ((EditText) send.findViewById(R.id.quantity_et)).setText("007");
        send.findViewById(R.id.send_button).performClick();
        assertTrue(views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("赠送 7.00 钻石")));
    }

    /** In a personal chat, the title bar's word 红包 opens the send dialog. */
    private Dialog sendDialogFromChat() {
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("channelId", friend).putExtra("channelType", (byte) 1)).setup().get();
        TextView word = chat.findViewById(com.chat.base.R.id.titleRightTv);
        // The word must be visible in a personal chat (channel type 1) before its surrounding
        // layout is clicked.
        assertTrue(word.isShown());
        assertEquals("红包", word.getText().toString());
        chat.findViewById(com.chat.base.R.id.titleRightLayout).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        assertTrue(send instanceof SendCrystalGiftDialog);
        return send;
    }

    /** The colour the gift cell's icon shows (a placeholder of one colour). */
    private static int iconColour(Activity chat) {
        // Reads the pixel at (24, 24). The drawable must be a BitmapDrawable at least 25 pixels on
        // each side, or the cast or getPixel throws.
        return ((BitmapDrawable) ((ImageView) chat.findViewById(R.id.crystal_gift_bg_i_v)).getDrawable()).getBitmap().getPixel(24, 24);
    }

    /** An amount in the send dialog opens the confirmation. */
    private ConfirmCrystalGiftDialog confirmFromChat(String amount) {
        Dialog send = sendDialogFromChat();
        ((EditText) send.findViewById(R.id.quantity_et)).setText(amount);
        send.findViewById(R.id.send_button).performClick();
        // The cast throws unless the latest dialog is the confirmation, which does not open when
        // the amount is refused.
        return (ConfirmCrystalGiftDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirmWith(ConfirmCrystalGiftDialog confirm, String password) {
        // The first visible EditText in the dialog's tree takes the password, and the positive
        // button submits it.
        views(confirm.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Walks the tree depth-first, parent before children. A view is added only if it is VISIBLE
     * itself, yet the children of a hidden group are still searched.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The friend sends me a gift through the API, as another client would. */
    private String sendAsFriend(String amount) throws IOException {
        // Friend gets a new session and its own pay password, 111111, so the gift is paid from
        // friend's account.
        String friendToken = ApiServer.issueSession(friend);
        api(friend, friendToken, "PUT", "user/wallet/payPwd", "{\"pay_pwd\":\"111111\"}");
        JSONObject body = JSON.parseObject(sendBody(me, amount, "111111"));
        // The remark becomes the title that the chat cell later shows.
        body.put("remark", "生日快乐");
        return api(friend, friendToken, "POST", "user/brick/envelopes", body.toJSONString()).getJSONObject("data").getString("gift_id");
    }

    private static String sendBody(String to, String amount, String password) {
        // request_id comes from nanoTime, giving each body a new value. The channel and recipient
        // are the same uid, and count is 1.
        return new JSONObject().fluentPut("request_id", String.valueOf(System.nanoTime())).fluentPut("channel_id", to).fluentPut("channel_type", 1)
                .fluentPut("recipient_uid", to).fluentPut("total_amount", amount).fluentPut("count", 1).fluentPut("pay_password", password).toJSONString();
    }

    private static JSONObject api(String uid, String token, String method, String path, String body) throws IOException {
        // Every call is made as the given uid, with its token in a header.
        Request.Builder request = new Request.Builder().url("https://api.alpha.example/v1/" + path).header("uid", uid).header("token", token);
        // Without a body no method is set, so the request is a GET whatever method says. Every
        // "GET" call here passes null.
        if (body != null) request.method(method, RequestBody.create(body, MediaType.get("application/json")));
        // A new OkHttpClient is made per call, and try-with-resources closes the response after
        // its body is read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The whole body is parsed as JSON, and callers read data or status from it.
            return JSON.parseObject(response.body().string());
        }
    }
}
