package cn.telrenix.im.livekit

import io.livekit.android.room.track.VideoTrack

suspend fun removeRemoteVideoRenderers(
    activity: LiveVideoCallingActivity,
    track: VideoTrack,
) {
    val binding = activity.wkVBinding
    // Detach both the remote and the local renderer from the track.
    track.removeRenderer(binding.targetRender)
    // The local renderer is optional; when getMineRender returns null only targetRender is
    // detached.
    activity.getMineRender()?.let { track.removeRenderer(it) }
}
