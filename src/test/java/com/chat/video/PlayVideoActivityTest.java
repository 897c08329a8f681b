/*
 * Drives the video player in three ways. A moment's video is opened from the moments list, plays
 * straight from the API address and is cached. The same video is saved to the album from the
 * long-press sheet. A chat message's video streams through a loopback proxy, and a revoked
 * message's video is refused, which closes the player. A customer-service video is downloaded to a
 * private file and played from there, with nothing written to the playback cache. play starts the
 * player the way the chat does, through the "play_video" endpoint, and then builds the activity
 * from the intent it queued.
 */
package com.chat.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PlayVideoMenu;
import com.chat.uikit.TabActivity;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgSetting;
import com.lorvevan.wukongim.message.ConnectionHolder;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.chat.base.config.WKConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.api.ApiServer;
import stubs.api.SocialApi;
import stubs.im.ImServer;
import wkim.protocol.RecvPacket;

/** The video player: from a moment's video, saving, and a message's video through the CDN proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {
    private static final String CLIP = "file/preview/chat/u_me/clip.mp4";

    /** A video message as the chat sends it: type 5 with the uploaded file's path. */
    public static class VideoContent extends WKMessageContent {
        public VideoContent() {
            type = 5;
        }

        @Override
        public JSONObject encodeMsg() {
            try {
                return new JSONObject().put("type", type).put("url", CLIP);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The file the playback cache writes for a url: the MD5-generated name of that url, inside
     * "video_playback_cache".
     */
    private static File cached(Activity activity, String url) {
        return new File(activity.getExternalFilesDir("video_playback_cache"), new Md5FileNameGenerator().generate(url));
    }

    /** Opens the player that the moment's video row starts. */
    private static PlayVideoActivity openMomentVideo() throws Exception {
        SocialApi.reset(true);
        StandIn.login("u_me");
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        RecyclerView rv = tab.findViewById(R.id.momentRv);
        // The list is measured at 1080 pixels wide (up to 20000 tall) and laid out by hand on each
        // poll so its rows become children; the wait ends at three rows.
        StandIn.until(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
            rv.layout(0, 0, 1080, rv.getMeasuredHeight());
            return rv.getChildCount() == 3;
        });
        rv.getChildAt(0).findViewById(R.id.videoLayout).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The first row belongs to the moment with this ID.
        assertEquals("moment_3", intent.getStringExtra("messageId"));
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
    }

    @Test
    public void tappingAMomentsVideoPlaysTheFileTheApiServes() throws Exception {
        PlayVideoActivity player = openMomentVideo();
        // A moment's video plays from its plain API address, with no proxy in between.
        assertEquals(WKApiConfig.getShowUrl(SocialApi.RUN_VIDEO), player.playUrl);
        File cached = cached(player, player.playUrl);
        StandIn.until(cached::isFile);
        assertArrayEquals(ApiServer.file(SocialApi.RUN_VIDEO), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void longPressSavesTheDownloadedVideoToTheAlbum() throws Exception {
        PlayVideoActivity player = openMomentVideo();
        player.detailPlayer.performLongClick();
        // The sheet's rows sit inside the first child of the bottom-sheet container.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        // The title row, then save; a moment's video is no message, so there is nothing to forward.
        assertEquals(3, sheet.getChildCount());
        assertEquals("保存图片", ((TextView) sheet.getChildAt(1)).getText().toString());
        sheet.getChildAt(1).performClick();
        StandIn.until(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // Saving inserts a MediaStore row marked as MP4 video.
        assertEquals("video/mp4", shadowOf(player.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    private static PlayVideoActivity play(Activity chat, WKMsg msg) {
        // Without an explicit url, the CLIP path's show address is used.
        return play(chat, msg, WKApiConfig.getShowUrl(CLIP));
    }

    private static PlayVideoActivity play(Activity chat, WKMsg msg, String url) {
        // The same address is passed for both url arguments; the message ID tells the player which
        // message the video belongs to.
        PlayVideoMenu menu = new PlayVideoMenu(chat, null, "", url, url);
        menu.messageId = msg.messageID;
        EndpointManager.getInstance().invoke("play_video", menu);
        // The endpoint queues the player's intent on the chat activity, and that intent is used to
        // build the player.
        return Robolectric.buildActivity(PlayVideoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /** A message's video plays through the loopback proxy from a CDN ticket; the CDN refuses a revoked one and the player closes. */
    @Test
    public void aMessagesVideoStreamsThroughTheCdnProxyAndARevokedOneIsRefused() throws Exception {
        String token = StandIn.login("u_me");
        // 200,000 bytes from a fixed seed, stored under CLIP, give the clip known contents to
        // compare the cached copy against.
        byte[] clip = new byte[200_000];
        new Random(5).nextBytes(clip);
        ApiServer.putFile(CLIP, clip);
        ImServer server = new ImServer(ImServer.PORT, ApiServer::checkToken);
        try {
            WKIMApplication.getInstance().isCanConnect = true;
            List<WKMsg> sent = new CopyOnWriteArrayList<>();
            WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("test", (m, offline) -> {
                // Refreshes that come before the server assigns a message ID are skipped, so only
                // sent messages are collected.
                if (!m.messageID.isEmpty()) sent.add(m);
            });
            // Two identical messages are sent: the first is played normally and the second is
            // revoked before it is played.
            for (int i = 0; i < 2; i++)
                WKIM.getInstance().getMsgManager().sendMessage(new VideoContent(), new WKMsgSetting(), "u_friend", WKChannelType.PERSONAL);
            StandIn.until(() -> sent.size() == 2);
            Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

            PlayVideoActivity player = play(chat, sent.get(0));
            // The cache is keyed by the show address, not by the proxy address the player actually
            // uses.
            File cached = cached(player, WKApiConfig.getShowUrl(CLIP));
            StandIn.until(cached::isFile);
            // The message's video goes through a proxy on the loopback address.
            assertTrue(player.playUrl, player.playUrl.startsWith("http://127.0.0.1:"));
            assertArrayEquals(clip, Files.readAllBytes(cached.toPath()));

            try (Response revoke = new OkHttpClient().newCall(new Request.Builder().url("https://api.alpha.example/v1/message/revoke")
                    .header("uid", "u_me").header("token", token)
                    .post(RequestBody.create("{\"channel_id\":\"u_friend\",\"channel_type\":1,\"message_id\":\"" + sent.get(1).messageID + "\"}", MediaType.get("application/json")))
                    .build()).execute()) {
                assertEquals(200, revoke.code());
            }
            // After the revoke succeeds, the CDN refuses this message's ticket, and the test waits
            // for the player to finish.
            PlayVideoActivity refused = play(chat, sent.get(1));
            StandIn.until(refused::isFinishing);
            assertTrue(refused.isFinishing());
        } finally {
            // Removes the listener, clears the session, lets the connection react to the empty
            // session and closes the server, so the next test does not start logged in.
            WKIM.getInstance().getMsgManager().removeRefreshMsgListener("test");
            WKConfig.getInstance().setSession("", "");
            ConnectionHolder.connection.reconnectNow();
            server.close();
        }
    }

    /** Customer-service video is protected: fetched with the support session into a private file and played from there, never cached. */
    @Test
    public void aSupportVideoPlaysFromItsPrivateDownloadOnly() throws Exception {
        StandIn.login("u_me");
        byte[] clip = new byte[50_000];
        new Random(7).nextBytes(clip);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(clip)) hash.append(String.format("%02x", b));
        String url = "https://api.alpha.example/v1/customer-service/media/" + hash;
        ApiServer.putFile("customer-service/media/" + hash, clip);
        // A packet is handed to the message manager as if the IM server had delivered a type-5
        // message from the support account.
        RecvPacket recv = new RecvPacket();
        recv.messageID = "cs_video_1";
        recv.messageSeq = 4;
        recv.clientMsgNo = "cs_client_1";
        recv.fromUID = recv.channelID = "u_support";
        recv.channelType = WKChannelType.PERSONAL;
        recv.payload = new JSONObject().put("type", 5).put("url", url).toString();
        WKIM.getInstance().getMsgManager().onReceived(recv);

        // The stored message is looked up by its ID, and the player is started on the support
        // media address.
        PlayVideoActivity player = play(Robolectric.buildActivity(Activity.class).setup().get(), WKIM.getInstance().getMsgManager().getWithMessageID("cs_video_1"), url);
        // playUrl changes to a file URI once the private download has finished.
        StandIn.until(() -> player.playUrl.startsWith("file:"));
        assertArrayEquals(clip, Files.readAllBytes(new File(URI.create(player.playUrl)).toPath()));
        // The playback cache directory stays empty.
        assertEquals(0, player.getExternalFilesDir("video_playback_cache").list().length);
    }
}
