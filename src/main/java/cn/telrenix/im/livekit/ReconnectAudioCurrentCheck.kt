/*
 * Binds an activity, room, manager and generation into a no-argument Boolean function that runs
 * the reconnect audio check for that exact session. Unlike the repair retry gate, it ignores
 * whether the microphone is desired.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

class ReconnectAudioCurrentCheck(
    private val activity: LiveVideoReceivingActivity,
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2,
    private val generation: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = RestoreAudioAfterReconnect.invokeSuspendCurrent(
        activity = activity,
        expectedRoom = expectedRoom,
        manager = manager,
        generation = generation,
    )
}
