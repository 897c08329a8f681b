package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * Rebinds the foreground video renderers via
 * [LiveVideoCallingActivity.rebindForegroundVideoRenderers] for [expectedRoom].
 */
suspend fun rebindRemoteVideoAfterFirstFrame(
    activity: LiveVideoCallingActivity,
    expectedRoom: Room,
    track: VideoTrack,
) {
    // Rebinding is scoped to expectedRoom; the activity rebinds every foreground renderer for it.
    activity.rebindForegroundVideoRenderers(expectedRoom)
}
