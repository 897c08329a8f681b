package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// One IM packet; the wire form is [type:1][body length:4][body], see PacketCodec.
public abstract class BasePacket {
    public abstract byte type();

    protected void write(DataOutputStream out) throws IOException {}

    protected void read(DataInputStream in) throws IOException {}
}
