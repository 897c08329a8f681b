/*
 * Mutes the local microphone and returns the library's success result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal suspend fun disableMicrophoneOrFail(participant: LocalParticipant): Boolean {
    return participant.setMicrophoneEnabled(false)
}
