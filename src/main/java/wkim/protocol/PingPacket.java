/*
 * A ping carrying only its type, with an empty body.
 */
package wkim.protocol;

public class PingPacket extends BasePacket {
    @Override public byte type() { return PacketCodec.PING; }
}
