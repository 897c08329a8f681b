/*
 * Carries the server's answer to one sent message over Java data streams. The stream holds no
 * field names, so read must take clientSeq, messageID, messageSeq and reasonCode in exactly the
 * order write puts them.
 */
package wkim.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// Answer to a SendPacket: the same clientSeq, the server's message id and sequence, reasonCode 1 = success.
public class SendAckPacket extends BasePacket {
    public int clientSeq;
    /**
     * Starts as "" because writeUTF throws NullPointerException on null. writeUTF also fails past
     * 65535 encoded bytes.
     */
    public String messageID = "";
    public long messageSeq;
    public byte reasonCode;

    @Override public byte type() { return PacketCodec.SENDACK; }

    @Override protected void write(DataOutputStream out) throws IOException {
        out.writeInt(clientSeq);
        out.writeUTF(messageID);
        out.writeLong(messageSeq);
        out.writeByte(reasonCode);
    }

    @Override protected void read(DataInputStream in) throws IOException {
        clientSeq = in.readInt();
        messageID = in.readUTF();
        messageSeq = in.readLong();
        reasonCode = in.readByte();
    }
}
