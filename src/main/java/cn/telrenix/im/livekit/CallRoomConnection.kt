/*
 * Connects a LiveKit room and suspends until its state reads CONNECTED. A single timeout covers
 * both the connect call and the wait, and withTimeout throws TimeoutCancellationException when it
 * expires.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.util.flow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

internal suspend fun connectCallRoom(
    room: Room,
    url: String,
    token: String,
    timeoutMs: Long,
) {
    awaitCallTransport(
        timeoutMs = timeoutMs,
        connect = { room.connect(url, token) },
        connected = room::state.flow.map { it == Room.State.CONNECTED },
    )
}

internal suspend fun awaitCallTransport(
    timeoutMs: Long,
    connect: suspend () -> Unit,
    connected: Flow<Boolean>,
) {
    withTimeout(timeoutMs) {
        connect()
        // Skips false values and returns on the first true one.
        connected.first { it }
    }
}
