/*
 * Robolectric tests of the chat screen and the message service around it: connecting at start,
 * opening the support chat, choosing a row's cell by content type, read receipts and withdrawn
 * messages. The received helpers feed a RecvPacket straight to the message manager's onReceived,
 * so most tests fill the local store without any connection. Receipts pass through
 * ReadReceiptOutbox, whose per-channel snapshot shows what is still queued, while ImApi.readBy
 * shows which uids the server has recorded as readers. Tests that leave a chat running tear it
 * down so it is not in front for later work.
 */
package com.chat.uikit.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.im.service.IMForegroundService;
import com.chat.uikit.R;
import com.chat.uikit.TabActivity;
import com.chat.uikit.user.OfficialSupportEntry;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.file.entity.GGFileContent;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.api.ApiServer;
import stubs.im.ImApi;
import stubs.im.ImServer;
import wkim.protocol.RecvPacket;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /** The launcher coming to the front starts the message service, which logs in; a message from bob lands in the store decoded; a logout stops the service. */
    @Test
    public void appConnectsAtStartAndReceives() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (ImServer server = new ImServer(ImServer.PORT, ApiServer::checkToken)) {
            StandIn.login("alice");
            Robolectric.buildActivity(TabActivity.class).setup();
            // Setting up TabActivity is what starts the service; the recorded intent is then
            // handed to startMessageService to create the service from it.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(IMForegroundService.class.getName(), started.getComponent().getClassName());
            IMForegroundService service = StandIn.startMessageService(started).get();
            StandIn.until(() -> server.isOnline("alice"));
            // The server delivers a file payload from bob to alice over the live connection, and
            // the wait is for a type 8 message in bob's personal channel.
            server.deliver("bob", "alice", new GGFileContent("plan.pdf", "", "2048").encodeMsg().toString());
            StandIn.until(() -> WKIM.getInstance().getMsgManager().getWithChannel("bob", WKChannelType.PERSONAL).stream().anyMatch(m -> m.type == 8));
            WKMsg msg = WKIM.getInstance().getMsgManager().getWithChannel("bob", WKChannelType.PERSONAL).stream().filter(m -> m.type == 8).findFirst().get();
            assertEquals("plan.pdf", ((GGFileContent) msg.baseContentMsgModel).fileName);
            // After a logout the keep-alive (every minute) stops the service.
            WKConfig.getInstance().logout();
            // Idling 61 s moves the main looper past one full keep-alive period after the logout,
            // and the service must then have stopped itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The session is emptied so later tests start logged out.
            WKConfig.getInstance().setSession("", "");
        }
    }

    /** The support entry opens the chat with the support uid that the server's config names. */
    @Test
    public void supportEntryOpensTheSupportChat() throws Exception {
        StandIn.login("alice");
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        OfficialSupportEntry.open(tab, tab.getWindow().getDecorView());
        // The chat does not start at once, so the test waits for a started activity before reading
        // it.
        StandIn.until(() -> shadowOf(tab).peekNextStartedActivity() != null);
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u_support", intent.getStringExtra("channelId"));
        // channelType is read as a byte extra, with 0 as the default when it is absent.
        assertEquals(WKChannelType.PERSONAL, intent.getByteExtra("channelType", (byte) 0));
    }

    /** Each content type through its registered cell (file 8, crystal gift 9); another type as a plain row of its text. */
    @Test
    public void rowsShowTheCellOfTheirContentType() throws Exception {
        StandIn.login("alice");
        received("m31", "erin", new GGFileContent("notes.txt", "", "10").encodeMsg().toString());
        CrystalGiftContent gift = new CrystalGiftContent();
        gift.giftId = "g31";
        gift.describe = "恭喜发财";
        // type 9 is put into the encoded gift explicitly so the payload routes to the gift cell.
        received("m32", "erin", gift.encodeMsg().put("type", 9).toString());
        received("m33", "erin", "{\"type\":1,\"content\":\"hello\"}");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, chat("erin")).setup().get();
        RecyclerView list = activity.findViewById(R.id.chatRv);
        // Rows are read by child position, so the three messages, with sequences 31, 32 and 33,
        // must lay out in that order as attached views.
        assertEquals("notes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("恭喜发财", ((TextView) list.getChildAt(1).findViewById(R.id.crystal_gift_title_tv)).getText().toString());
        // A received gift's bubble keeps its layout's red under the white text.
        assertEquals(activity.getColor(R.color.crystal_gift_red), ((GradientDrawable) list.getChildAt(1)
                .findViewById(R.id.crystal_gift_bubble_layout).getBackground().getCurrent()).getColor().getDefaultColor());
        assertEquals("hello", ((TextView) list.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
    }

    private static void received(String messageID, String fromUID) {
        // The id goes into the text so each message's content differs.
        received(messageID, fromUID, "{\"type\":1,\"content\":\"hi " + messageID + "\"}");
    }

    private static void received(String messageID, String fromUID, String payload) {
        RecvPacket recv = new RecvPacket();
        recv.messageID = messageID;
        // The sequence comes from the id's digits, so "m31" gives 31; an id needs one leading
        // character and then only digits, or parseLong throws.
        recv.messageSeq = Long.parseLong(messageID.substring(1));
        recv.clientMsgNo = "c" + messageID;
        // In a personal chat the channel id is the sender's uid.
        recv.fromUID = recv.channelID = fromUID;
        recv.channelType = WKChannelType.PERSONAL;
        // Seconds since the epoch.
        recv.timestamp = System.currentTimeMillis() / 1000;
        recv.payload = payload;
        WKIM.getInstance().getMsgManager().onReceived(recv);
    }

    private static Intent chat(String channelId) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("channelId", channelId).putExtra("channelType", WKChannelType.PERSONAL);
    }

    /** The messages of others that the chat shows are marked read, queued, sent as read, and leave the queue. */
    @Test
    public void readReceiptsAreQueuedFlushedAndAcknowledged() throws Exception {
        StandIn.login("alice");
        received("m11", "ben");
        received("m12", "ben");
        // The unread count is read before the chat opens, so the assertion can subtract exactly
        // ben's two messages whatever other chats hold.
        int unread = WKIM.getInstance().getMsgManager().getUnreadCount();
        Robolectric.buildActivity(ChatActivity.class, chat("ben")).setup();
        // An empty queue for ben means both receipts were sent and acknowledged.
        StandIn.until(() -> ReadReceiptOutbox.snapshot("ben", WKChannelType.PERSONAL).isEmpty());
        assertEquals(unread - 2, WKIM.getInstance().getMsgManager().getUnreadCount());
        assertTrue(ImApi.readBy("m11").contains("alice"));
        assertTrue(ImApi.readBy("m12").contains("alice"));
    }

    /** A flush the server refuses leaves the receipts queued; the next chat opened under a good session sends them. */
    @Test
    public void failedFlushStaysQueued() throws Exception {
        AtomicBoolean refused = new AtomicBoolean();
        // Replacing the forced logout endpoint records the refusal instead of logging out.
        EndpointManager.getInstance().setMethod("wk_force_logout", token -> {
            refused.set(true);
            return null;
        });
        StandIn.login("carol");
        // The test expects a session issued to carol after the app's login to make the token the
        // app holds refused; the later login gives the app a good session again.
        ApiServer.issueSession("carol");
        received("m21", "dave");
        Robolectric.buildActivity(ChatActivity.class, chat("dave")).setup();
        StandIn.until(refused::get);
        assertTrue(refused.get());
        // The refused flush keeps m21 queued, and the server records no reader for it.
        assertEquals(Arrays.asList("m21"), ReadReceiptOutbox.snapshot("dave", WKChannelType.PERSONAL));
        assertTrue(ImApi.readBy("m21").isEmpty());

        StandIn.login("carol");
        // Opening the chat again under the new login flushes the queued receipt.
        Robolectric.buildActivity(ChatActivity.class, chat("dave")).setup();
        StandIn.until(() -> ReadReceiptOutbox.snapshot("dave", WKChannelType.PERSONAL).isEmpty());
        assertTrue(ImApi.readBy("m21").contains("carol"));
    }

    /** A message that arrives while the chat is stopped gets its receipt only once the chat is in front again. */
    @Test
    public void receiptWaitsUntilTheChatIsInFront() throws Exception {
        // Uids made unique with nanoTime keep this chat apart from state that other tests left in
        // the shared store and server.
        String me = "u_front_" + System.nanoTime(), friend = me + "_friend";
        StandIn.login(me);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chat(friend)).setup();
        // The chat is paused and stopped before the message arrives, so it is set up but not in
        // front.
        chat.pause().stop();
        received("m41", friend);
        StandIn.until(() -> ReadReceiptOutbox.snapshot(friend, WKChannelType.PERSONAL).contains("m41"));
        // The receipt is queued, and the half-second sleep lets an early flush reach the server
        // before the assertion checks that none did.
        Thread.sleep(500);
        assertTrue(ImApi.readBy("m41").isEmpty());
        // Bringing the chat back to the front is what must send the queued receipt.
        chat.restart().resume();
        StandIn.until(() -> ImApi.readBy("m41").contains(me));
        assertTrue(ImApi.readBy("m41").contains(me));
        chat.pause().stop().destroy();
    }

    /** A message the friend withdrew (here a file, which has its own cell) is a plain withdrawn row once the chat's extra sync brings the flag. */
    @Test
    public void withdrawnMessageShowsAsWithdrawn() throws Exception {
        String me = "u_revoked_" + System.nanoTime(), friend = me + "_friend";
        StandIn.login(me);
        received("m51", friend, new GGFileContent("secret.pdf", "", "10").encodeMsg().toString());
        // The friend revokes m51 over HTTP with a freshly issued session, before the chat is
        // opened.
        try (Response revoke = new OkHttpClient().newCall(new Request.Builder().url("https://api.alpha.example/v1/message/revoke")
                .header("uid", friend).header("token", ApiServer.issueSession(friend))
                .post(RequestBody.create("{\"channel_id\":\"" + me + "\",\"channel_type\":1,\"message_id\":\"m51\"}", MediaType.get("application/json")))
                .build()).execute()) {
            assertEquals(200, revoke.code());
        }
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chat(friend)).setup();
        ChatActivity activity = chat.get();
        RecyclerView list = activity.findViewById(R.id.chatRv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the sync's coalescing delay
        // A file row has no text1, so finding text1 in the first row shows the withdrawn flag has
        // replaced the file cell with a plain row.
        StandIn.until(() -> list.getChildAt(0).findViewById(android.R.id.text1) != null);
        assertEquals(activity.getString(R.string.chat_msg_revoked), ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        chat.pause().stop().destroy();
    }
}
