/*
 * A pong carrying only its type, with an empty body.
 */
package wkim.protocol;

public class PongPacket extends BasePacket {
    @Override public byte type() { return PacketCodec.PONG; }
}
