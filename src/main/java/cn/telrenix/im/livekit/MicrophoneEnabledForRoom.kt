/*
 * Check that reads whether the room's local participant has its microphone enabled, freshly per
 * call.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal fun microphoneEnabledForRoom(expectedRoom: Room): () -> Boolean = {
    expectedRoom.localParticipant.isMicrophoneEnabled()
}
