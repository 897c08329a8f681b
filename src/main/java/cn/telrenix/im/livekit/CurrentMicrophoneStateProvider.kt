/*
 * Wraps currentMicrophoneState for one room in a lambda that re-reads it on every call.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal fun currentMicrophoneStateProvider(expectedRoom: Room): () -> ReconnectedMicrophoneState? = {
    currentMicrophoneState(expectedRoom)
}
