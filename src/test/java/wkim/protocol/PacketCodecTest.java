/*
 * Checks that PacketCodec yields only whole packets from a byte stream cut at any point. An
 * encoded SendAckPacket is fed one byte at a time and gives null until its last byte, which
 * arrives in the same append as a whole PongPacket; both then come out in order with the ack's
 * fields intact. Last, a RECV header with too large a length must make next() throw IOException.
 */
package wkim.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class PacketCodecTest {
    /** A stream splits and merges packets anywhere; only whole packets come out, and a bad length is refused. */
    @Test
    public void decodesSplitAndMergedPacketsOnly() throws IOException {
        SendAckPacket ack = new SendAckPacket();
        ack.clientSeq = 7;
        ack.messageID = "880000001";
        ack.messageSeq = 1;
        ack.reasonCode = 1;
        byte[] a = PacketCodec.encode(ack), b = PacketCodec.encode(new PongPacket());
        PacketCodec codec = new PacketCodec();
        for (int i = 0; i < a.length - 1; i++) {
            codec.append(new byte[]{a[i]});
            assertNull(codec.next());
        }
        byte[] rest = new byte[1 + b.length];
        rest[0] = a[a.length - 1];
        System.arraycopy(b, 0, rest, 1, b.length);
        codec.append(rest);
        SendAckPacket decoded = (SendAckPacket) codec.next();
        assertEquals(7, decoded.clientSeq);
        assertEquals("880000001", decoded.messageID);
        assertTrue(codec.next() instanceof PongPacket);
        assertNull(codec.next());
        codec.append(new byte[]{PacketCodec.RECV, 0x7f, 0, 0, 0});
        try {
            codec.next();
            // AssertionError is not an IOException, so it gets past the catch below and fails the
            // test.
            throw new AssertionError("oversized length accepted");
        } catch (IOException expected) {
        }
    }
}
