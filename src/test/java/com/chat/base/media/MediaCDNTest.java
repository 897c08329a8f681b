/*
 * Resolves message and avatar media through MediaCDN under a logged-in session and checks each
 * result state: CDN with a cached ticket that bodyClient can fetch, LEGACY with the fallback URL
 * for a message the server cannot name, and DENIED once the session token changes.
 */
package com.chat.base.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.chat.base.StandIn;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.lorvevan.wukongim.entity.WKMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class MediaCDNTest {
    private static final String FALLBACK = "https://api.alpha.example/v1/file/preview/chat/a.jpg";

    /**
     * Only messageID varies between sources; the test uses "0" for the unnamed message.
     */
    private static MediaCDN.Source source(String messageId) {
        WKMsg msg = new WKMsg();
        msg.messageID = messageId;
        msg.messageSeq = 7;
        msg.channelID = "g_cdn";
        msg.channelType = 2;
        return new MediaCDN.Source(msg, "image", 0);
    }

    @Test
    public void ticketsResolveAndFallBack() throws Exception {
        StandIn.login("u_cdn");
        MediaCDN.Source source = source("9001");
        MediaCDN.Result ticket = MediaCDN.resolve(source, FALLBACK, false);
        assertEquals(MediaCDN.State.CDN, ticket.state);
        // A second resolve of the same source returns the identical Result object, so results are
        // cached.
        assertSame(ticket, MediaCDN.resolve(source, FALLBACK, false));
        // The request carries the Source as a tag keyed by MediaCDN.Source.class.
        try (Response body = MediaCDN.bodyClient.newCall(new Request.Builder().url(ticket.url).tag(MediaCDN.Source.class, source).build()).execute()) {
            assertEquals(200, body.code());
        }
        assertEquals(MediaCDN.State.CDN, MediaCDN.avatar(WKApiConfig.getAvatarUrl("u_cdn"), 256).state);
        // a message the server cannot name keeps its old URL; a session the server refuses gets nothing
        MediaCDN.Result legacy = MediaCDN.resolve(source("0"), FALLBACK, false);
        // State and URL are joined into one string so a single assertion checks both.
        assertEquals(MediaCDN.State.LEGACY + FALLBACK, legacy.state + legacy.url);
        WKConfig.getInstance().setSession("u_cdn", "revoked");
        // The same message id resolved to CDN above, yet after the session change the result is
        // DENIED, so a cached result does not outlive the session.
        assertEquals(MediaCDN.State.DENIED, MediaCDN.resolve(source("9001"), FALLBACK, false).state);
    }
}
