/*
 * Repairs local microphone publishing in one room by handing unpublish, publish, check and
 * retry-gate steps to the activity's shared retrier. The room, manager and generation are fixed at
 * construction, so every step and retry decision refers to that same session.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class MicrophoneRepairRetry(
    private val activity: LiveVideoReceivingActivity,
    private val expectedRoom: Room,
    private val manager: LiveKitManagerV2,
    private val generation: Long,
) {
    suspend fun repairMicrophone(): MicrophonePublishResult =
        activity.microphonePublishRetrier.repair(
            unpublish = { expectedRoom.localParticipant.setMicrophoneEnabled(false) },
            publish = { expectedRoom.localParticipant.setMicrophoneEnabled(true) },
            isPublished = { currentMicrophoneState(expectedRoom)?.let { !it.muted && it.trackEnabled } ?: false },
            canRetry = {
                RestoreAudioAfterReconnect.invokeSuspendCurrent(
                    activity = activity,
                    expectedRoom = expectedRoom,
                    manager = manager,
                    generation = generation,
                ) && activity.microphoneDesiredEnabled
            },
        )
}
