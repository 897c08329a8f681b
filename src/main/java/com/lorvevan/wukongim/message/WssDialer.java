/*
 * Performs the single dial for a connection registered by WssConnection.prepare. It starts the
 * OkHttp WebSocket, waits on the handshake latch up to a deadline, and returns the proxy only if
 * the socket opened and isAlive still holds. Every other outcome closes the connection, which
 * removes it from ACTIVE and cancels the socket.
 */
package com.lorvevan.wukongim.message;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.xsocket.connection.INonBlockingConnection;

/// One-shot dialer for a registered [WssConnection]. It fails closed as soon as the policy epoch
/// captured by the connection is no longer current or the kill switch is off.
public final class WssDialer {
    public final String url;
    public final WebSocket.Factory factory;
    public final WssConnection socketConnection;
    /**
     * Set by the first connect; any later call closes the connection and fails.
     */
    public final AtomicBoolean dialing = new AtomicBoolean();

    public WssDialer(String url, WebSocket.Factory factory, WssConnection socketConnection) {
        this.url = url;
        this.factory = factory;
        this.socketConnection = socketConnection;
    }

    public final INonBlockingConnection connect(long deadlineMillis) throws IOException {
        long now = WssConnection.elapsedMillis();
        // A passed deadline, a dead policy or a second call all close the connection. With now at
        // 5000, a deadline of 5000 already fails here.
        if (deadlineMillis <= now || !isAlive() || !dialing.compareAndSet(false, true)) {
            socketConnection.close();
            throw new IOException("IM WSS dial retired");
        }
        // The effective deadline is at most 12 seconds ahead. It is published before newWebSocket
        // so that onOpen can check it.
        socketConnection.openDeadlineMillis =
                Math.min(now + 12_000L, deadlineMillis);
        boolean ready = false;
        try {
            socketConnection.socket = factory.newWebSocket(
                    new Request.Builder().url(url).build(), socketConnection);
            // Checked again after the socket starts, because the switch or epoch may change while
            // newWebSocket runs.
            if (!isAlive()) {
                socketConnection.close();
                throw new IOException("IM WSS policy retired");
            }
            long cappedWaitMillis = Math.max(0L,
                    socketConnection.openDeadlineMillis - WssConnection.elapsedMillis());
            // Ready needs a positive wait, the latch released in time, opened set and the policy
            // still current; the latch also opens on failure or close, so it is not enough alone.
            ready = cappedWaitMillis > 0
                    && socketConnection.handshake.await(cappedWaitMillis, TimeUnit.MILLISECONDS)
                    && socketConnection.opened && isAlive();
            if (!ready) throw new IOException("IM WSS handshake failed");
            return socketConnection.connection;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("IM WSS cancelled", e);
        } finally {
            // Every path that does not return the proxy closes the connection, including
            // interruption.
            if (!ready) socketConnection.close();
        }
    }

    public final void cancel() { socketConnection.close(); }

    /**
     * True only while the switch is on, the connection is not closed, the epoch captured at
     * prepare is still current, and any deadline set by connect has not passed.
     */
    public final boolean isAlive() {
        return WssConnection.isPermitted()
                && !socketConnection.closed
                && socketConnection.policyEpoch == WssConnection.policyEpoch()
                && (socketConnection.openDeadlineMillis == 0
                || WssConnection.elapsedMillis() < socketConnection.openDeadlineMillis);
    }
}
