package cn.telrenix.im.livekit

import io.livekit.android.room.participant.Participant

class AwaitRemoteAudioAfterPeerRepairCheck(
    private val manager: LiveKitManagerV2,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val participant = manager.getTargetParticipant()
        // True only once a target participant exists and has an audio track.
        return participant != null && manager.getAudioTrack(participant) != null
    }
}
