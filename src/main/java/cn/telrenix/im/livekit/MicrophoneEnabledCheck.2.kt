package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

/**
 * Reads the current microphone state afresh on every invocation.
 */
internal class MicrophoneEnabledCheck(
    private val participant: LocalParticipant
) : () -> Boolean {
    override fun invoke(): Boolean = participant.isMicrophoneEnabled()
}
