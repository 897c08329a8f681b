/*
 * Returns the activity's Boolean from awaiting the track's first remote video frame.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.track.VideoTrack

suspend fun awaitFirstRemoteVideoFrameResult(
    activity: LiveVideoCallingActivity,
    track: VideoTrack,
): Boolean {
    return activity.awaitFirstRemoteVideoFrame(track)
}
