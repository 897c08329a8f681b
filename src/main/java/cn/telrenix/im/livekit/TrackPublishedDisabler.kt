/*
 * Invoking casts the event to TrackPublished, throwing for any other type; a null track is
 * skipped.
 */
package cn.telrenix.im.livekit

import io.livekit.android.events.RoomEvent

/**
 * Disables a freshly published track.
 */
class TrackPublishedDisabler(private val event: RoomEvent) : () -> Unit {

    override fun invoke() {
        ((event as RoomEvent.TrackPublished).publication.track)?.enabled = false
    }
}
