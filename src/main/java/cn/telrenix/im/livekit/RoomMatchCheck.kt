/*
 * Returns true only when the activity is not exiting, finishing or destroyed, both the activity
 * and the manager hold this exact Room, and the manager's room name equals callName.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class RoomMatchCheck(
    private val activity: LiveVideoCallingActivity,
    private val manager: LiveKitManagerV2,
    private val callName: String,
) : (Room) -> Boolean {
    override fun invoke(room: Room): Boolean =
        !activity.isExiting &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.room === room &&
            manager.room === room &&
            manager.roomName == callName
}
