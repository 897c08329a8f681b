/*
 * A Boolean check that passes once the manager's target participant has an audio track.
 */
package cn.telrenix.im.livekit

class AwaitRemoteAudioAfterPeerRepairCheck(
    private val manager: LiveKitManagerV2,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val target = manager.targetParticipant ?: return false
        return manager.getAudioTrack(target) != null
    }
}
