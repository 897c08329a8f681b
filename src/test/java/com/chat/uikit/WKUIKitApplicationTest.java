/*
 * Robolectric tests of how received messages become system notifications, the local unread count
 * and the server's badge, and of the notification helper's channels and call notifications. Each
 * test gets a fresh IM server from start(), and stop() clears the session, reconnects the shared
 * connection and closes the server so the next test begins logged out. The posted helper looks up
 * active notifications by id, so assertions check what is showing now, not what was ever posted.
 * The first test walks one session in order through background notifications, a mention, a tap,
 * reading the chat and a message arriving with a screen in front.
 */
package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.chat.base.StandIn;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.utils.PushNotificationHelper;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.message.ConnectionHolder;
import com.lorvevan.wukongim.message.ImPeer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.telrenix.im.file.entity.GGFileContent;
import stubs.api.ApiServer;
import stubs.api.PushApi;
import stubs.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class WKUIKitApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the Robolectric application, so getActiveNotifications reflects what the code
     * under test posted in this process.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ImServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server with ApiServer::checkToken as its token callback;
        // registering the file content lets the file payloads sent here decode as GGFileContent.
        server = new ImServer(ImServer.PORT, ApiServer::checkToken);
        WKIM.getInstance().getMsgManager().registerContentMsg(GGFileContent.class);
    }

    @After
    public void stop() throws Exception {
        // The session is emptied before the shared connection reconnects, and the server closes
        // only after that.
        WKConfig.getInstance().setSession("", "");
        ConnectionHolder.connection.reconnectNow();
        server.close();
    }

    private Notification posted(int id) {
        // Gives null when no active notification has the id, which is how the tests check that one
        // was cancelled or never posted; if several match, the first wins.
        return Arrays.stream(manager.getActiveNotifications()).filter(n -> n.getId() == id).map(n -> n.getNotification()).findFirst().orElse(null);
    }

    private static JSONObject file(String name) {
        // encodeMsg returns a JSONObject, so a caller can put extra keys such as mention on it
        // before sending.
        return new GGFileContent(name, "", "10").encodeMsg();
    }

    @Test
    public void messagesNotifiedInTheBackgroundCarryTheUnreadCountToTheBadgeAndTheServer() throws Exception {
        StandIn.login("carol");
        StandIn.startMessageService(null);
        // Waiting until the server sees carol online keeps the first send from racing the login.
        StandIn.until(() -> server.isOnline("carol"));
        // The peer connects as gus, so every message lands in the personal chat with gus that is
        // opened later.
        try (ImPeer bob = new ImPeer(server, "gus")) {
            bob.send("carol", file("a.pdf"));
            bob.send("carol", file("b.pdf"));
            // All three conditions are awaited together: notification 1 showing number 2 and the
            // server badge 2 update asynchronously, so checking them one by one could see one
            // before the other.
            StandIn.until(() -> posted(1) != null && posted(1).number == 2 && Integer.valueOf(2).equals(PushApi.badge("carol")));
            assertEquals(2, WKUIKitApplication.getInstance().unreadCount);
            assertEquals(Integer.valueOf(2), PushApi.badge("carol"));
            // The notification text is the file summary, not the file name.
            assertEquals("[文件]", posted(1).extras.getString(Notification.EXTRA_TEXT));

            // A mention gets its own notification; the message notification's count follows.
            bob.send("carol", file("c.pdf").put("mention", new JSONObject().put("uids", new JSONArray().put("carol"))));
            // Notification 2 is the mention's own, while notification 1 stays and its number rises
            // from 2 to 3, so a mention still adds to the message count.
            StandIn.until(() -> posted(2) != null && posted(1).number == 3);
            assertEquals(3, posted(1).number);

            // Tapping opens TabActivity.
            posted(1).contentIntent.send();
            // Sending the PendingIntent records the started activity on the application shadow,
            // and getNextStartedActivity takes it from there.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(TabActivity.class.getName(), started.getComponent().getClassName());

            // Reading the chat empties the count: the notification goes, the server gets 0.
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                    .putExtra("channelId", "gus").putExtra("channelType", WKChannelType.PERSONAL)).setup();
            // Opening the personal chat with gus reads all three messages; the wait is on the
            // badge reaching 0, after which notification 1 must be gone and the local count zero.
            StandIn.until(() -> Integer.valueOf(0).equals(PushApi.badge("carol")));
            assertNull(posted(1));
            assertEquals(0, WKUIKitApplication.getInstance().unreadCount);
            // The chat is torn down so it is not the screen in front for the next step.
            chat.pause().stop().destroy();

            // With a screen in front a message is counted, not notified.
            Robolectric.buildActivity(TabActivity.class).setup();
            // A TabActivity that has been set up is resumed, so the app is in front: d.pdf raises
            // the count and badge to 1, but notification 1 must stay absent.
            bob.send("carol", file("d.pdf"));
            StandIn.until(() -> Integer.valueOf(1).equals(PushApi.badge("carol")));
            assertEquals(1, WKUIKitApplication.getInstance().unreadCount);
            assertNull(posted(1));
        }
    }

    @Test
    public void mentionAndNoticeKeepTheirImportanceAfterAMessage() {
        // The message goes first, so the test shows that posting on the message channel leaves the
        // mention and notice channels posted after it with their own importance; ids 1, 2 and 3
        // are the ones posted() looks up.
        PushNotificationHelper.INSTANCE.notifyMessage(app, 1, "bob", "hi", true, true);
        PushNotificationHelper.INSTANCE.notifyMention(app, 2, "bob", "@carol");
        PushNotificationHelper.INSTANCE.notifyNotice(app, 3, "系统", "notice");
        // Each channel is fetched from the manager by the posted notification's channel id, so
        // this checks the channel's own importance: default for messages, high for mentions, low
        // for notices.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(posted(1).getChannelId()).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(posted(2).getChannelId()).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(posted(3).getChannelId()).getImportance());
    }

    @Test
    public void cancelRtcNotificationRemovesTheCallOfThatRoomOnly() {
        // Both calls pass id 0, yet the test expects each to be found under callNotificationId of
        // its room name, not under 0.
        for (String room : new String[]{"room-1", "room-2"}) {
            PushNotificationHelper.INSTANCE.notifyCall(app, 0, "bob", "邀请你视频通话", new Intent(app, TabActivity.class).putExtra("roomName", room));
        }
        assertNotNull(posted(PushNotificationHelper.callNotificationId("room-1")));
        // The endpoint is invoked by name with the room: only room-1's notification may go, and
        // room-2's must stay.
        EndpointManager.getInstance().invoke("cancel_rtc_notification", "room-1");
        assertNull(posted(PushNotificationHelper.callNotificationId("room-1")));
        assertNotNull(posted(PushNotificationHelper.callNotificationId("room-2")));
    }
}
