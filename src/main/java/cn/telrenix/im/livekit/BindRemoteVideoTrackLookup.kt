package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack

class BindRemoteVideoTrackLookup(
    private val expectedRoom: Room,
    private val participant: Participant,
) : () -> VideoTrack? {

    /**
     * Null when no remote participant in expectedRoom has the captured sid, so a peer that has
     * left yields no track.
     */
    override fun invoke(): VideoTrack? {
        // Resolve the current RemoteParticipant from expectedRoom, matched by sid,
        // instead of reusing the captured `participant`.
        val currentParticipant = expectedRoom.remoteParticipants.values
            .firstOrNull { it.sid == participant.sid }
            ?: return null
        return LiveKitManagerV2.getInstance().getVideoTrack(currentParticipant)
    }
}
