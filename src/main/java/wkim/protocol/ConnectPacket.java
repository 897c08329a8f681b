/*
 * The login packet, carrying uid and token as two modified-UTF-8 strings.
 */
package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// Login with uid and token; answered by a ConnackPacket.
public class ConnectPacket extends BasePacket {
    public String uid = "";
    public String token = "";

    @Override public byte type() { return PacketCodec.CONNECT; }

    /**
     * writeUTF puts a 2-byte length before each string, so each encoded string must stay under 64
     * KiB. read() must keep the same order.
     */
    @Override protected void write(DataOutputStream out) throws IOException {
        out.writeUTF(uid);
        out.writeUTF(token);
    }

    @Override protected void read(DataInputStream in) throws IOException {
        uid = in.readUTF();
        token = in.readUTF();
    }
}
