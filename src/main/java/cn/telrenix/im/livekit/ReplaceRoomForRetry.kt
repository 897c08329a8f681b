/*
 * Swaps in a new room after the first join fails and points rendering, audio routing and event
 * collection at it.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

import kotlin.jvm.internal.Ref

// Moves to the last endpoint and rebinds the activity to a fresh room after a failed join.
internal class ReplaceRoomForRetry(
    private val endpointIndex: Ref.IntRef,
    private val endpoints: List<String>,
    private val activity: LiveVideoReceivingActivity,
    private val manager: LiveKitManagerV2
) : (Room) -> Room? {
    override fun invoke(failed: Room): Room? {
        // Later joins read this shared index, so each retry goes to the final endpoint.
        endpointIndex.element = endpoints.lastIndex
        // Stops collecting the old room's events before it is replaced.
        activity.roomEventsJob?.cancel()
        // On null, returns before rebinding, though the index and event job were already changed.
        val nextRoom = manager.replaceRoomForInitialConnection(activity.applicationContext, failed)
            ?: return null
        activity.releaseRender()
        activity.room = nextRoom
        activity.localParticipant = nextRoom.localParticipant
        if (activity.callType == 1) {
            nextRoom.initVideoRenderer(activity.wkVBinding.targetRender)
            activity.initFloatWindow(false)
        }
        // Lets the connected handling run again for the new room.
        activity.roomConnectedHandled = false
        activity.callAudioRouter.bind(nextRoom)
        activity.collectEvents(false)
        return nextRoom
    }
}
