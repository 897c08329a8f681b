/*
 * Completes one queued packet write for a given session and socket, then lets ImConnection start
 * the next write. Callbacks from an older session or socket are ignored, so they cannot pop the
 * queue or clear writeInProgress for the current one.
 */
package com.lorvevan.wukongim.message;

import java.io.IOException;

import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.IWriteCompletionHandler;

import wkim.protocol.BasePacket;

public final class WriteCompletionHandler implements IWriteCompletionHandler {
    public final ImConnection owner;
    public final long sessionId;
    public final INonBlockingConnection wire;
    public final BasePacket packet;

    public WriteCompletionHandler(ImConnection owner, long sessionId, INonBlockingConnection wire, BasePacket packet) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.wire = wire;
        this.packet = packet;
    }

    @Override public final void onWritten(int count) {
        synchronized (owner.writeLock) {
            if (sessionId != owner.writeSessionId || wire != owner.writeConnection) return;
            // Removes the queue head only if it is still this packet, so a queue that changed in
            // the meantime is left alone.
            if (owner.pendingWrites.peek() == packet) owner.pendingWrites.poll();
            owner.writeInProgress = false;
            owner.notifyEvent("socket_write_complete", packet, count, false);
        }
        // The next flush starts after writeLock is released; the stale-callback path never reaches
        // it.
        owner.flushWrites();
    }

    @Override public final void onException(IOException ex) {
        owner.onWriteFailed(wire, sessionId, ex);
    }
}
