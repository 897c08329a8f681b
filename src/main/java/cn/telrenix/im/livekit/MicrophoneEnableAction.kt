/*
 * Enables the participant's microphone as a suspend function, returning the SDK's Boolean result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

class MicrophoneEnableAction(private val participant: LocalParticipant) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = participant.setMicrophoneEnabled(true)
}
