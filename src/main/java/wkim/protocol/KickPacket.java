package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// The server ends the session; the client must not reconnect.
public class KickPacket extends BasePacket {
    public String reason = "";

    @Override public byte type() { return PacketCodec.KICK; }

    @Override protected void write(DataOutputStream out) throws IOException { out.writeUTF(reason); }

    @Override protected void read(DataInputStream in) throws IOException { reason = in.readUTF(); }
}
