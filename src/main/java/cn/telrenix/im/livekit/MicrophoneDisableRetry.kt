/*
 * Turns off local microphone publishing in one fixed room through the activity's shared publish
 * retrier.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal class MicrophoneDisableRetry(
    private val activity: LiveVideoReceivingActivity,
    private val expectedRoom: Room,
) {
    /**
     * The retrier gets an unpublish step that disables the microphone and an isPublished probe
     * that reads the participant's enabled flag; its Boolean result is returned unchanged.
     */
    suspend fun disableMicrophone(): Boolean =
        activity.microphonePublishRetrier.disable(
            unpublish = { expectedRoom.localParticipant.setMicrophoneEnabled(false) },
            isPublished = { expectedRoom.localParticipant.isMicrophoneEnabled() },
        )
}
