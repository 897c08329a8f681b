/*
 * Checks whether a participant's microphone is currently enabled, as a function or a class. Each
 * call asks the participant again, so a retry loop sees fresh state.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal fun microphoneEnabledCheck(participant: LocalParticipant): () -> Boolean = {
    participant.isMicrophoneEnabled()
}

internal class MicrophoneEnabledCheck(
    private val participant: LocalParticipant
) : () -> Boolean {
    override fun invoke(): Boolean = participant.isMicrophoneEnabled()
}
