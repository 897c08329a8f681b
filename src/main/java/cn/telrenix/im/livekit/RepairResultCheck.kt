/*
 * Tells whether a microphone repair still applies: leaving is not under way, the microphone should
 * be on, no reconnect is pending, and the given room is connected and current.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class RepairResultCheck(
    private val activity: LiveVideoReceivingActivity,
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2
) : () -> Boolean {
    override fun invoke(): Boolean =
        !activity.isExiting &&
            activity.microphoneDesiredEnabled &&
            !activity.microphoneReconnectPending &&
            expectedRoom.state == Room.State.CONNECTED &&
            activity.room === expectedRoom &&
            manager.room === expectedRoom
}
