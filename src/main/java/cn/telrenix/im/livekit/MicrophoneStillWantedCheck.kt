/*
 * Returns true only while the activity is not exiting, still wants the microphone, has no
 * reconnect pending, and both activity and manager hold this same connected room.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

class MicrophoneStillWantedCheck(
    private val activity: LiveVideoReceivingActivity,
    private val expectedRoom: Room,
) : () -> Boolean {
    override fun invoke(): Boolean = !activity.isExiting &&
        activity.microphoneDesiredEnabled &&
        !activity.microphoneReconnectPending &&
        expectedRoom.state == Room.State.CONNECTED &&
        activity.room === expectedRoom &&
        LiveKitManagerV2.getInstance().room === expectedRoom
}
