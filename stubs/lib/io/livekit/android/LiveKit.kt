// Stand-in for the LiveKit Android client SDK (io.livekit:livekit-android), which needs native
// WebRTC and a LiveKit server, neither of which runs here. Rooms are joined through the in-process
// room stand-in (stubs.rtc.RtcRooms); tracks carry no media. Only the members the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext, options, overrides.audioOptions?.audioHandler ?: AudioSwitchHandler(appContext))
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioOutputType: AudioType? = null, val audioHandler: AudioSwitchHandler? = null)

sealed class AudioType {
    class CallAudioType : AudioType()
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
)
