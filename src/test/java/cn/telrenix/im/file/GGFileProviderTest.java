/*
 * Robolectric test of how ChatActivity shows received file messages. receive builds a RecvPacket
 * from uid bob in a personal channel and delivers it through WKIM's message manager, so the chat
 * opened on that channel lists both payloads. The first row's cell shows name and size, and its
 * bubble starts FileDetailActivity with the payload's fields and the clientMsgNo. The installer's
 * bubble starts nothing and shows a toast.
 */
package cn.telrenix.im.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wkim.protocol.RecvPacket;

@RunWith(RobolectricTestRunner.class)
public class GGFileProviderTest {
    /** A received file message shows as the file cell in the chat; a tap opens its detail, but not for an installer. */
    @Test
    public void receivedFileShowsItsCellAndOpensTheDetail() throws Exception {
        StandIn.login("alice");
        // Type 8 payloads with sequences 11 and 12; the report is expected as the first row and
        // the installer as the second.
        receive("file-c1", 11, "{\"type\":8,\"fileName\":\"report.pdf\",\"fileSize\":\"1536\",\"url\":\"file/preview/chat/bob/report.pdf\"}");
        receive("file-c2", 12, "{\"type\":8,\"fileName\":\"setup.apk\",\"fileSize\":\"10\",\"url\":\"file/preview/chat/bob/setup.apk\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("channelId", "bob").putExtra("channelType", WKChannelType.PERSONAL);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.chatRv);
        View report = list.getChildAt(0), installer = list.getChildAt(1);

        assertEquals("report.pdf", ((TextView) report.findViewById(R.id.tvFileName)).getText().toString());
        // 1536 bytes divided by 1024 gives the 1.5KB shown.
        assertEquals("1.5KB", ((TextView) report.findViewById(R.id.tvFileSize)).getText().toString());
        report.findViewById(R.id.fileBubbleLayout).performClick();
        // The extras carry fileName, fileSize and url as strings taken straight from the payload.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("report.pdf", detail.getStringExtra("fileName"));
        assertEquals("1536", detail.getStringExtra("fileSize"));
        assertEquals("file/preview/chat/bob/report.pdf", detail.getStringExtra("url"));
        assertEquals("file-c1", detail.getStringExtra("clientMsgNo"));

        installer.findViewById(R.id.fileBubbleLayout).performClick();
        // An .apk starts no activity; a toast is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.apk_not_supported), ShadowToast.getTextOfLatestToast());
    }

    /**
     * messageID is clientMsgNo with "-id" appended; sender and channel are both bob, so the
     * message lands in the personal chat the test opens.
     */
    private static void receive(String clientMsgNo, long seq, String payload) {
        RecvPacket recv = new RecvPacket();
        recv.messageID = clientMsgNo + "-id";
        recv.messageSeq = seq;
        recv.clientMsgNo = clientMsgNo;
        recv.fromUID = recv.channelID = "bob";
        recv.channelType = WKChannelType.PERSONAL;
        recv.payload = payload;
        WKIM.getInstance().getMsgManager().onReceived(recv);
    }
}
