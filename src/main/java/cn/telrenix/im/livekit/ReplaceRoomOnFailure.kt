/*
 * After the first connection attempt fails, it swaps in a fresh room from the manager and rewires
 * the caller activity's renderers, audio routing and event collection to that room.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class ReplaceRoomOnFailure(
    private val endpointIndex: Ref.IntRef,
    private val endpoints: List<String>,
    private val activity: LiveVideoCallingActivity,
    private val manager: LiveKitManagerV2,
) : (Room) -> Room? {
    override fun invoke(failedRoom: Room): Room? {
        // Pins the index to the last endpoint, so later failure reports name that host.
        endpointIndex.element = endpoints.lastIndex
        // Stops collecting the failed room's events before a collector is started for the
        // replacement.
        activity.roomEventsJob?.cancel()
        return manager.replaceRoomForInitialConnection(activity.applicationContext, failedRoom)
            ?.also { nextRoom ->
                activity.releaseRender()
                activity.room = nextRoom
                activity.localParticipant = nextRoom.localParticipant
                if (activity.callType == 1) {
                    nextRoom.initVideoRenderer(activity.wkVBinding.targetRender)
                    activity.initFloatWindow(false)
                }
                // This flag is reset so the connected handling runs again for the new room. If the
                // manager returns null, none of this rewiring happens.
                activity.roomConnectedHandled = false
                activity.callAudioRouter.bind(nextRoom)
                activity.collectEvents()
            }
    }
}
