/*
 * Outcomes that VideoTrackBindingRetrier.bind reports after trying to render a track.
 */
package cn.telrenix.im.livekit

internal enum class VideoTrackBindingResult {
    RENDERED,
    WAITING_FOR_TRACK,
    FAILED,
    SUPERSEDED,
}
