// Stand-in for the LiveKit SDK's tracks (see io/livekit/android/LiveKit.kt): a track is published,
// muted and subscribed through the room stand-in, but carries no media.
package io.livekit.android.room.track

import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE, UNKNOWN }

    var enabled: Boolean = true
    val rtcTrack = MediaStreamTrack(name)
}

open class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class LocalAudioTrack(name: String) : AudioTrack(name)

class RemoteAudioTrack(name: String) : AudioTrack(name)

open class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    val sinks = mutableSetOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        sinks.add(renderer)
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks.remove(renderer)
    }
}

class LocalVideoTrack(name: String, var options: LocalVideoTrackOptions) : VideoTrack(name) {
    var capturing = false
        private set

    fun startCapture() {
        capturing = true
    }

    fun stopCapture() {
        capturing = false
    }

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        val next = position ?: if (options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK
        options = options.copy(position = next)
    }
}

/** A published track: its source, its mute state and, once subscribed, the track itself. */
class TrackPublication(
    val sid: String,
    val kind: Track.Kind,
    val source: Track.Source,
    var muted: Boolean,
    var track: Track?,
) {
    val subscribed: Boolean get() = track != null
}
