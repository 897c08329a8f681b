package com.chat.uikit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chat.base.config.WKConfig;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wkim.protocol.RecvPacket;

@RunWith(RobolectricTestRunner.class)
public class ExtraMessageSyncScopeTest {
    /** Synced extras land in the local store: the message reads revoked, its media closes, the channel's version moves. */
    @Test
    public void appliedExtrasRevokeTheStoredMessage() {
        WKConfig.getInstance().setSession("alice", "token-a");
        RecvPacket recv = new RecvPacket();
        recv.messageID = "m1";
        recv.messageSeq = 3;
        recv.clientMsgNo = "c1";
        recv.fromUID = recv.channelID = "bob";
        recv.channelType = WKChannelType.PERSONAL;
        recv.payload = "{\"type\":1,\"content\":\"hi\"}";
        WKIM.getInstance().getMsgManager().onReceived(recv);
        WKMsg msg = WKIM.getInstance().getMsgManager().getWithMessageID("m1");
        assertTrue(WKIM.getInstance().getMsgManager().canAccessMessageMedia(msg));
        List<WKMsg> refreshed = new ArrayList<>();
        WKIM.getInstance().getMsgManager().addOnRefreshMsgListener("test", (m, offline) -> refreshed.add(m));

        ExtraMessageSyncScope scope = new ExtraMessageSyncScope("bob", WKChannelType.PERSONAL);
        WKSyncExtraMsg extra = new WKSyncExtraMsg();
        extra.message_id = "m1";
        extra.revoke = 1;
        extra.extra_version = 5;
        assertTrue(scope.apply(Collections.singletonList(extra)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshed.get(0).remoteExtra.revoke);
        assertEquals(5, scope.version());
        assertFalse(WKIM.getInstance().getMsgManager().canAccessMessageMedia(msg));
    }
}
