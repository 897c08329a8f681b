package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.im.service.IMForegroundService;
import com.lorvevan.wukongim.R;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKCMD;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.MsgManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.telrenix.im.file.entity.GGFileContent;
import stubs.api.ApiServer;
import stubs.im.ImServer;
import wkim.protocol.KickPacket;
import wkim.protocol.RecvPacket;

@RunWith(RobolectricTestRunner.class)
public class ImConnectionTest {
    /**
     * A shared instance, so any state left by one test carries into the next unless stop resets
     * it.
     */
    private final ImConnection connection = ConnectionHolder.connection;
    /**
     * Filled by the status listener and read by await; the reconnect test clears it to watch for a
     * fresh success.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private ImServer server;
    private final String aliceToken = ApiServer.issueSession("alice");

    @Before
    public void start() throws Exception {
        server = new ImServer(ImServer.PORT, ApiServer::checkToken);
        WKIMApplication.getInstance().isCanConnect = true;
        RuntimeEnvironment.getApplication().getSharedPreferences(WKSharedPreferencesUtil.SP_NAME, 0).edit().putBoolean("show_agreement_dialog_v3_20261101", false).apply();
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test", (status, reason) -> statuses.add(status));
    }

    @After
    public void stop() throws IOException {
        WKConfig.getInstance().setSession("", "");
        // Runs with the emptied session, so the next test starts without this one's link.
        connection.reconnectNow();
        server.close();
    }

    /** Logs alice in as the app does: the session in WKConfig, then the foreground service starts the link. */
    private void login(String token) {
        // The session must be in WKConfig before the service starts, because the service opens the
        // link with it.
        WKConfig.getInstance().setSession("alice", token);
        StandIn.startMessageService(null);
    }

    /**
     * Polls every 20 ms for up to 10 seconds, running the main looper each time so posted
     * callbacks and listeners fire, and fails with "timed out" if the deadline passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void messagesAreDeliveredDecodedByTypeAndAcked() throws Exception {
        login(aliceToken);
        await(() -> statuses.contains(ConnectionManager.SUCCESS));
        List<WKMsg> refreshed = new ArrayList<>();
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("test", (msg, offline) -> refreshed.add(msg));
        try (ImPeer bob = new ImPeer(server, "bob")) {
            // The peer sends a file payload; it must come back decoded as a GGFileContent with its
            // file name.
            bob.send("alice", new GGFileContent("a.pdf", "", "2048").encodeMsg());
            await(() -> refreshed.stream().anyMatch(m -> "bob".equals(m.fromUID)));
            WKMsg in = refreshed.stream().filter(m -> "bob".equals(m.fromUID)).findFirst().get();
            assertEquals("bob", in.channelID);
            assertEquals("a.pdf", ((GGFileContent) in.baseContentMsgModel).fileName);
            assertEquals("[文件]", in.baseContentMsgModel.getDisplayContent());

            WKIM.getInstance().getMsgManager().sendMessage(new GGFileContent("b.txt", "/tmp/b.txt", "10"), new WKMsgSetting(), "bob", WKChannelType.PERSONAL);
            // Waits up to 10 seconds for the outgoing packet to reach bob; file content is encoded
            // as type 8.
            RecvPacket out = (RecvPacket) bob.received.poll(10, TimeUnit.SECONDS);
            assertEquals("alice", out.channelID);
            assertEquals(8, new JSONObject(out.payload).getInt("type"));
            // The stored message has an empty messageID until the server's ack arrives. After
            // that, its ID and sequence match the delivered packet and its status is success.
            await(() -> !WKIM.getInstance().getMsgManager().getWithClientMsgNO(out.clientMsgNo).messageID.isEmpty());
            WKMsg sent = WKIM.getInstance().getMsgManager().getWithClientMsgNO(out.clientMsgNo);
            assertEquals(out.messageID, sent.messageID);
            assertEquals(out.messageSeq, sent.messageSeq);
            assertEquals(WKMsg.STATUS_SUCCESS, sent.status);
        }
    }

    @Test
    public void aRepeatedStartKeepsTheNotificationConnected() throws Exception {
        WKConfig.getInstance().setSession("alice", aliceToken);
        ServiceController<IMForegroundService> service = StandIn.startMessageService(null);
        await(() -> statuses.contains(ConnectionManager.SUCCESS));
        // A later screen coming to the front starts the service again while the link is up.
        service.startCommand(0, 2);
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(10086);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.background_connection_connected),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageSentBeforeLoginGoesOutOnceLoggedIn() throws Exception {
        // The session is set but the service is never started here; sending alone must bring the
        // message to bob.
        try (ImPeer bob = new ImPeer(server, "bob")) {
            WKConfig.getInstance().setSession("alice", aliceToken);
            WKIM.getInstance().getMsgManager().sendMessage(new GGFileContent("c.txt", "", "1"), new WKMsgSetting(), "bob", WKChannelType.PERSONAL);
            await(() -> !bob.received.isEmpty());
            assertEquals("c.txt", new JSONObject(((RecvPacket) bob.received.take()).payload).getString("fileName"));
        }
    }

    @Test
    public void cmdReachesOnlyTheListenerOfItsKey() throws Exception {
        login(aliceToken);
        await(() -> statuses.contains(ConnectionManager.SUCCESS));
        List<WKCMD> cancels = new ArrayList<>();
        WKIM.getInstance().getCMDManager().addCmdListener("room.invoke.cancel", cancels::add);
        try (ImPeer bob = new ImPeer(server, "bob")) {
            // The accepted command comes first; only the cancel command's listener is registered,
            // so exactly one entry with "r1" is expected.
            bob.send("alice", new JSONObject().put("type", MsgManager.CMD_TYPE).put("cmd", "room.invoke.accepted").put("param", new JSONObject().put("room_name", "r0")));
            bob.send("alice", new JSONObject().put("type", MsgManager.CMD_TYPE).put("cmd", "room.invoke.cancel").put("param", new JSONObject().put("room_name", "r1")));
            await(() -> !cancels.isEmpty());
            assertEquals(1, cancels.size());
            assertEquals("r1", cancels.get(0).paramJsonObject.getString("room_name"));
        }
    }

    @Test
    public void droppedConnectionReconnectsAndOldSessionIsIgnored() throws Exception {
        login(aliceToken);
        await(() -> statuses.contains(ConnectionManager.SUCCESS));
        // activeSessionId identifies the current link, and it must change after the drop and
        // reconnect.
        long old = connection.activeSessionId;
        statuses.clear();
        server.drop("alice");
        await(() -> statuses.contains(ConnectionManager.SUCCESS) && server.isOnline("alice"));
        long current = connection.activeSessionId;
        assertNotEquals(old, current);
        // A listener bound to the old session ID receives a kick and a login status; neither may
        // change the current session or take alice offline.
        ConnectionMsgListener stale = new ConnectionMsgListener(connection, old);
        stale.kickMsg(new KickPacket());
        stale.loginStatusMsg((short) 0);
        assertEquals(current, connection.activeSessionId);
        assertTrue(server.isOnline("alice"));
    }

    @Test
    public void kickEndsTheSession() throws Exception {
        login(aliceToken);
        await(() -> statuses.contains(ConnectionManager.SUCCESS));
        server.kick("alice", "login elsewhere");
        await(() -> statuses.contains(ConnectionManager.KICKED));
        // A kick resets the session ID to 0.
        assertEquals(0, connection.activeSessionId);
        // After the kick, asking for a connection must not bring alice back online or request a
        // route within the fixed 1.5-second wait.
        WKIM.getInstance().getConnectionManager().ensureConnection();
        Thread.sleep(1500);
        assertFalse(server.isOnline("alice"));
        assertFalse(connection.routeRequested);
    }

    @Test
    public void tokenNotIssuedIsRefusedWithoutRetry() throws Exception {
        login("forged");
        // The unissued token ends in FAIL with connecting turned off, so no retry follows and no
        // session is set.
        await(() -> statuses.contains(ConnectionManager.FAIL) && !WKIMApplication.getInstance().isCanConnect);
        assertEquals(0, connection.activeSessionId);
    }
}
