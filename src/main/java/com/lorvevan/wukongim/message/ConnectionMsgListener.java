/*
 * Receives protocol events for one login session and forwards them to ImConnection only while that
 * session is still the active one. Each callback reads activeSessionId under the connection's
 * monitor and drops the event when SessionGuard reports it stale. A listener left over from an
 * earlier socket therefore cannot kick, change login state, reset heartbeat counters or touch
 * pending acks on the current session.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.interfaces.IReceivedMsgListener;
import com.lorvevan.wukongim.utils.DateUtils;

import wkim.model.PendingMessage;
import wkim.protocol.KickPacket;
import wkim.protocol.PongPacket;
import wkim.protocol.SendAckPacket;
import wkim.util.SessionGuard;

///@功能:im监听事件
public final class ConnectionMsgListener implements IReceivedMsgListener {
    public final ImConnection connection;
    /**
     * The session this listener was built for, compared with connection.activeSessionId on every
     * event.
     */
    public final long sessionId;

    public ConnectionMsgListener(ImConnection connection, long sessionId) {
        this.connection = connection;
        this.sessionId = sessionId;
    }

    /***
     * Receive kick packet
     *
     * @param kickPacket  Kick reason
     */
    @Override
    public final void kickMsg(final KickPacket kickPacket) {
        boolean current;
        synchronized (connection) {
            // Only the check holds the connection's lock; the call that follows runs without it.
            current = SessionGuard.isCurrent(sessionId, connection.activeSessionId);
        }
        if (!current) {
            return;
        }
        connection.onKicked(sessionId);

    }

    /***
     * Login result
     */
    @Override
    public final void loginStatusMsg(short loginStatus) {
        boolean current;
        synchronized (connection) {
            current = SessionGuard.isCurrent(sessionId, connection.activeSessionId);
        }
        if (!current) {
            return;
        }
        connection.onLoginStatus(loginStatus, sessionId);
    }


    /***
     * Receive heart packets
     */
    @Override
    public final void pongMsg(PongPacket pongPacket) {
        synchronized (connection) {
            if (!SessionGuard.isCurrent(sessionId, connection.activeSessionId)) {
                return;
            }
            // A pong stamps the current time in seconds and resets missedPongs to zero, under the
            // same hold of the lock as the check, so a reconnect cannot come between them.
            connection.lastPongSeconds = DateUtils.getInstance().getCurrentSeconds();
            connection.missedPongs = 0;
        }
    }

    @Override
    public final void reconnect() {
        boolean current;
        synchronized (connection) {
            current = SessionGuard.isCurrent(sessionId, connection.activeSessionId);
        }
        if (!current) {
            return;
        }
        // The global connect flag is turned back on before the reconnect starts.
        WKIMApplication.getInstance().isCanConnect = true;
        connection.reconnectNow();
    }

    @Override
    public final void sendAckMsg(SendAckPacket ackPacket) {
        boolean current;
        synchronized (connection) {
            current = SessionGuard.isCurrent(sessionId, connection.activeSessionId);
        }
        if (!current) return;
        // pendingAcks is keyed by the client sequence echoed in the ack; an ack with an unknown
        // sequence is ignored.
        PendingMessage pending = connection.pendingAcks.get(ackPacket.clientSeq);
        if (pending != null) {
            // reasonCode 1 is reported as the non-failure case; any other value sets the last
            // argument to true.
            connection.notifyEvent("send_ack", pending.sendPacket, ackPacket.reasonCode, ackPacket.reasonCode != 1);
            pending.awaitingAck = false;
            // After awaitingAck is cleared, the entry is put back under the same key instead of
            // being removed.
            connection.pendingAcks.put(ackPacket.clientSeq, pending);
        }
    }

}
