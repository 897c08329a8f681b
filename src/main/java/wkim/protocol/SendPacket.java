/*
 * Carries one client message over Java data streams. write and read handle clientSeq, clientMsgNo,
 * channelID, channelType and payload in one shared order, so a field added to one method must go
 * at the same place in the other.
 */
package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// A message from the client; payload is the content JSON with its "type".
public class SendPacket extends BasePacket {
    public int clientSeq;
    public String clientMsgNo = "";
    public String channelID = "";
    public byte channelType;
    public String payload = "";

    @Override public byte type() { return PacketCodec.SEND; }

    @Override protected void write(DataOutputStream out) throws IOException {
        out.writeInt(clientSeq);
        out.writeUTF(clientMsgNo);
        out.writeUTF(channelID);
        out.writeByte(channelType);
        // Only the payload goes through PacketCodec.writeText, so read must decode it with the
        // matching PacketCodec.readText and not readUTF.
        PacketCodec.writeText(out, payload);
    }

    @Override protected void read(DataInputStream in) throws IOException {
        clientSeq = in.readInt();
        clientMsgNo = in.readUTF();
        channelID = in.readUTF();
        channelType = in.readByte();
        payload = PacketCodec.readText(in);
    }
}
