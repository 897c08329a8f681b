/*
 * Wraps one fixed room as a no-argument function returning that room's current microphone state,
 * or null when none is reported.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

class CurrentMicrophoneStateSource(
    private val expectedRoom: Room,
) : () -> ReconnectedMicrophoneState? {
    override fun invoke(): ReconnectedMicrophoneState? = currentMicrophoneState(expectedRoom)
}
