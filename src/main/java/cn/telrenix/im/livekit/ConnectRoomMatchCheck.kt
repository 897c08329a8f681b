/*
 * Accepts a Room only while the activity is neither exiting, finishing nor destroyed, both it and
 * the manager hold that exact instance, and roomName equals callName.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

class ConnectRoomMatchCheck(
    private val activity: LiveVideoReceivingActivity,
    private val manager: LiveKitManagerV2,
    private val callName: String,
) : (Room) -> Boolean {
    override fun invoke(room: Room): Boolean = !activity.isExiting &&
        !activity.isFinishing &&
        !activity.isDestroyed &&
        activity.room === room &&
        manager.room === room &&
        manager.roomName == callName
}
