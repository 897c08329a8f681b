/*
 * Keeps the microphone repair going only while the caller screen is not exiting and still wants
 * the mic on, no reconnect is pending, and the expected room is connected and held by both the
 * activity and the manager.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class RepairRoomStillValid(
    private val activity: LiveVideoCallingActivity,
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return !activity.isExiting &&
                activity.microphoneDesiredEnabled &&
                !activity.microphoneReconnectPending &&
                expectedRoom.state == Room.State.CONNECTED &&
                activity.room === expectedRoom &&
                manager.room === expectedRoom
    }

}
