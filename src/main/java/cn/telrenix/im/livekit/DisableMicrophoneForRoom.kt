/*
 * Suspend action that disables the room's local microphone, looking up localParticipant each time
 * it runs.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal fun disableMicrophoneForRoom(expectedRoom: Room): suspend () -> Boolean = {
    expectedRoom.localParticipant.setMicrophoneEnabled(false)
}
