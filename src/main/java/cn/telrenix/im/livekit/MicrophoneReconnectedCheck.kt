/*
 * Returns true only when the room's microphone state exists, is unmuted and has its track enabled.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

class MicrophoneReconnectedCheck(private val expectedRoom: Room) : () -> Boolean {
    override fun invoke(): Boolean = currentMicrophoneState(expectedRoom).let {
        it != null && !it.muted && it.trackEnabled
    }
}
