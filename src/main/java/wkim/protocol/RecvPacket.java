/*
 * A message delivered by the server, with ids, sequence, sender, channel, timestamp and a JSON
 * payload encoded in a fixed field order.
 */
package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// A message delivered by the server. A payload of type 99 is a CMD: {"type":99,"cmd":key,"param":{...}}.
public class RecvPacket extends BasePacket {
    public String messageID = "";
    public long messageSeq;
    public String clientMsgNo = "";
    public String fromUID = "";
    public String channelID = "";
    public byte channelType;
    public long timestamp;
    public String payload = "";

    @Override public byte type() { return PacketCodec.RECV; }

    /**
     * The field order here must match read() exactly. All strings but payload use writeUTF's
     * 2-byte length.
     */
    @Override protected void write(DataOutputStream out) throws IOException {
        out.writeUTF(messageID);
        out.writeLong(messageSeq);
        out.writeUTF(clientMsgNo);
        out.writeUTF(fromUID);
        out.writeUTF(channelID);
        out.writeByte(channelType);
        out.writeLong(timestamp);
        // payload gets a 4-byte length through writeText, so large content JSON fits.
        PacketCodec.writeText(out, payload);
    }

    @Override protected void read(DataInputStream in) throws IOException {
        messageID = in.readUTF();
        messageSeq = in.readLong();
        clientMsgNo = in.readUTF();
        fromUID = in.readUTF();
        channelID = in.readUTF();
        channelType = in.readByte();
        timestamp = in.readLong();
        // payload is read through readText, which matches the 4-byte length that writeText wrote.
        payload = PacketCodec.readText(in);
    }
}
