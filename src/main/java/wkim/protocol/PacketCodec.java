/*
 * Turns packets into framed byte arrays and back. encode() writes a 5-byte header followed by the
 * packet's own body. A PacketCodec instance collects incoming bytes with append() and hands out
 * whole packets through repeated next() calls until a partial packet remains.
 */
package wkim.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Length-delimited packets: [type:1][body length:4, big-endian][body]. A stream may split or merge
 * packets anywhere, so the decoder keeps the bytes it has and hands out whole packets only.
 */
public final class PacketCodec {
    /**
     * The type byte selects the class in create(). Values must stay unique.
     */
    public static final byte CONNECT = 1, CONNACK = 2, SEND = 3, SENDACK = 4, RECV = 5, PING = 6, PONG = 7, KICK = 8;
    /**
     * Bodies over 1 MiB (1048576 bytes) or of negative length make next() throw.
     */
    static final int MAX_BODY = 1 << 20;

    /**
     * The buffer is kept in write mode, so position is the number of bytes held.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(256);

    public static byte[] encode(BasePacket packet) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            packet.write(new DataOutputStream(body));
            // Example: a ConnackPacket with status 1 gives a 2-byte body and encodes to the 7
            // bytes [2][0,0,0,2][0,1].
            ByteArrayOutputStream out = new ByteArrayOutputStream(body.size() + 5);
            DataOutputStream data = new DataOutputStream(out);
            data.writeByte(packet.type());
            data.writeInt(body.size());
            body.writeTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void append(byte[] bytes) {
        if (buffer.remaining() < bytes.length) {
            // Example: with capacity 256 and position 200, appending 100 bytes allocates max(512,
            // 300) = 512 and copies the 200 held bytes first.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes.length));
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        buffer.put(bytes);
    }

    /// The next whole packet, or null while its bytes have not all arrived.
    public BasePacket next() throws IOException {
        // Until the 1-byte type and 4-byte length have arrived, no length can be read.
        if (buffer.position() < 5) return null;
        // An absolute read at index 1, big-endian by ByteBuffer's default order, leaving position
        // untouched.
        int length = buffer.getInt(1);
        if (length < 0 || length > MAX_BODY) throw new IOException("bad packet length " + length);
        if (buffer.position() < 5 + length) return null;
        BasePacket packet = create(buffer.get(0));
        // The body is read straight from the backing array, starting after the header.
        packet.read(new DataInputStream(new ByteArrayInputStream(buffer.array(), 5, length)));
        // Flip, skip the packet and compact to shift the remaining bytes to the front. Example:
        // with 20 bytes held and a 7-byte body, 8 bytes remain at position 8.
        buffer.flip();
        buffer.position(5 + length);
        buffer.compact();
        return packet;
    }

    private static BasePacket create(byte type) throws IOException {
        switch (type) {
            case CONNECT: return new ConnectPacket();
            case CONNACK: return new ConnackPacket();
            case SEND: return new SendPacket();
            case SENDACK: return new SendAckPacket();
            case RECV: return new RecvPacket();
            case PING: return new PingPacket();
            case PONG: return new PongPacket();
            case KICK: return new KickPacket();
            // An unknown type byte throws, and the Reader lets the exception out of onData.
            default: throw new IOException("unknown packet type " + type);
        }
    }

    /// Content JSON may pass writeUTF's 64 KiB limit, so it carries a 4-byte length.
    static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readText(DataInputStream in) throws IOException {
        // The 4-byte length read first sets the array size, and readFully then requires exactly
        // that many bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
