package wkim.model;

import wkim.protocol.SendPacket;

/// A sent message kept until the server acks it; resent after a reconnect while awaitingAck.
public class PendingMessage {
    public final SendPacket sendPacket;
    public volatile boolean awaitingAck = true;

    public PendingMessage(SendPacket sendPacket) {
        this.sendPacket = sendPacket;
    }
}
