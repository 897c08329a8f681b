// Stand-in for the LiveKit SDK's participants (see io/livekit/android/LiveKit.kt). The local
// participant publishes, mutes and sends data through the room stand-in (stubs.rtc.RtcRooms); the
// remote ones mirror what the others did there.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps each participant's publications by source, and a source counts as enabled only while its
 * publication exists and is unmuted. The local participant enables a source by publishing a new
 * track or by unmuting it, and disables it by muting. It reports each such change, and each data
 * packet, to its room as an event.
 */
open class Participant(sid: String, identity: String?) {
    data class Identity(val value: String) {
        override fun toString() = value
    }

    data class Sid(val value: String) {
        override fun toString() = value
    }

    val sid = Sid(sid)
    val identity: Identity? = identity?.let(::Identity)
    val trackPublications = ConcurrentHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications[source]

    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA)?.muted == false
}

class RemoteParticipant(sid: String, identity: String) : Participant(sid, identity)

class LocalParticipant internal constructor(private val room: Room, sid: String) : Participant(sid, null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)

    /** Sends data to every other participant of the room. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ): Result<Unit> =
        if (room.send(mapOf("type" to "data", "data" to data, "topic" to topic))) Result.success(Unit)
        else Result.failure(IOException("not connected"))

    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        val publication = trackPublications[source]
        if (publication == null) {
            if (!enabled) return true
            val track = if (source == Track.Source.CAMERA) {
                LocalVideoTrack("camera", room.options.videoTrackCaptureDefaults ?: LocalVideoTrackOptions()).apply { startCapture() }
            } else LocalAudioTrack("microphone")
            val sid = "TR_" + source.name + "_" + sid.value
            trackPublications[source] = TrackPublication(sid, track.kind, source, false, track)
            return room.send(mapOf("type" to "published", "source" to source.name, "sid" to sid))
        }
        if (publication.muted == !enabled) return true
        publication.muted = !enabled
        return room.send(mapOf("type" to if (enabled) "unmuted" else "muted", "source" to source.name))
    }
}
