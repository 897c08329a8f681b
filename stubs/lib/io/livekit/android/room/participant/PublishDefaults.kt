// Stand-in for the LiveKit SDK's publish settings (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import livekit.org.webrtc.RtpParameters

/**
 * Plain data holders for audio and video publish settings.
 */
data class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val videoSimulcastLayers: List<VideoPreset> = emptyList(),
)
