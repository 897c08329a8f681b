/*
 * The server's login answer, carrying a single 2-byte status.
 */
package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// Login result: 1 = success, anything else = refused.
public class ConnackPacket extends BasePacket {
    public short status;

    @Override public byte type() { return PacketCodec.CONNACK; }

    /**
     * The body is exactly two bytes, written big-endian.
     */
    @Override protected void write(DataOutputStream out) throws IOException { out.writeShort(status); }

    @Override protected void read(DataInputStream in) throws IOException { status = in.readShort(); }
}
