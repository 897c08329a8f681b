/*
 * The packets one connection session can deliver: kick, login status, pong and send ack, plus the
 * server's request to reconnect.
 */
package com.lorvevan.wukongim.interfaces;

import wkim.protocol.KickPacket;
import wkim.protocol.PongPacket;
import wkim.protocol.SendAckPacket;

/// Protocol events of one connection session.
public interface IReceivedMsgListener {
    void kickMsg(KickPacket kickPacket);

    void loginStatusMsg(short loginStatus);

    void pongMsg(PongPacket pongPacket);

    void reconnect();

    void sendAckMsg(SendAckPacket ackPacket);
}
