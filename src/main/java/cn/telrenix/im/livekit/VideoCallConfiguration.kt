/*
 * Builds the LiveKit room options for video calls. Audio capture turns on the processing filters,
 * and video capture uses the front camera at 1280x720 and 24 fps. Video is published with
 * simulcast at up to 1.5 Mbps, with two smaller layers below it.
 */
package cn.telrenix.im.livekit

import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import livekit.org.webrtc.RtpParameters

object VideoCallConfiguration {
    /**
     * As a function, this reads LOW_LAYER and MEDIUM_LAYER after the object has initialized them,
     * even though they are declared below it. MAINTAIN_FRAMERATE makes WebRTC drop resolution
     * before frame rate under load.
     */
    fun roomOptions(): RoomOptions = RoomOptions(
        adaptiveStream = true,
        dynacast = true,
        audioTrackCaptureDefaults = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            highPassFilter = true,
            typingNoiseDetection = true,
        ),
        videoTrackCaptureDefaults = LocalVideoTrackOptions(
            position = CameraPosition.FRONT,
            captureParams = VideoCaptureParameter(1280, 720, 24),
        ),
        audioTrackPublishDefaults = AudioTrackPublishDefaults(
            audioBitrate = 20_000,
            dtx = true,
        ),
        videoTrackPublishDefaults = VideoTrackPublishDefaults(
            videoEncoding = VideoEncoding(maxBitrate = 1_500_000, maxFps = 24),
            simulcast = true,
            degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
            videoSimulcastLayers = listOf(LOW_LAYER, MEDIUM_LAYER),
        ),
    )

    /**
     * Quarter of the main width and height (1280/4=320), capped at 120 kbps and 15 fps.
     */
    private val LOW_LAYER = object : VideoPreset {
        override val capture = VideoCaptureParameter(320, 180, 15)
        override val encoding = VideoEncoding(maxBitrate = 120_000, maxFps = 15)
    }

    /**
     * Half the main size, at 400 kbps and 20 fps, between the low layer and the 1.5 Mbps main
     * encoding.
     */
    private val MEDIUM_LAYER = object : VideoPreset {
        override val capture = VideoCaptureParameter(640, 360, 20)
        override val encoding = VideoEncoding(maxBitrate = 400_000, maxFps = 20)
    }
}
