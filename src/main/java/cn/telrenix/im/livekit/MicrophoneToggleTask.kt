/*
 * Flips the microphone intent stored on the activity and renders it at once. It then either leaves
 * restoration to the reconnect flow, publishes the microphone, or disables it through the retrier.
 * A failed disable is stored in microphoneOperationFailed, which feeds into the next toggle's
 * intent, and the action status is resynced after 200 ms.
 */
package cn.telrenix.im.livekit

import com.chat.base.utils.WKToastUtils

import io.livekit.android.room.Room

class MicrophoneToggleTask(private val activity: LiveVideoReceivingActivity) {
    suspend fun run() {
        val room = activity.room ?: return
        val localParticipant = room.localParticipant
        activity.localParticipant = localParticipant
        // The next intent depends on both the current intent and the previous failure flag; the
        // flag is cleared right after, so each failure is consulted once.
        val nextDesired = nextMicrophoneToggleIntent(
            activity.microphoneDesiredEnabled,
            activity.microphoneOperationFailed
        )
        activity.microphoneDesiredEnabled = nextDesired
        activity.microphoneOperationFailed = false
        activity.renderMicState(nextDesired)
        // While a reconnect is pending, the microphone is restored by the reconnect flow instead.
        if (nextDesired && (activity.microphoneReconnectPending || room.state != Room.State.CONNECTED)) {
            // Restoration starts here only if the room is connected and no reconnect job is
            // active; otherwise the new intent is just kept for later.
            if (room.state == Room.State.CONNECTED && activity.microphoneReconnectJob?.isActive != true) {
                activity.restoreAudioAfterReconnect()
            }
            return
        }
        var retainFailure = false
        try {
            if (nextDesired) {
                activity.publishMicrophone()
            } else {
                // The retrier gets the disable call and a check that the microphone reports off; a
                // false result marks the failure to retain.
                retainFailure = !activity.microphonePublishRetrier.disable(
                    { localParticipant.setMicrophoneEnabled(false) },
                    { !localParticipant.isMicrophoneEnabled() },
                )
                // The flag is written only if the activity and manager still point at this room,
                // so a room swapped during the await gets no stale failure.
                if (activity.room === room && LiveKitManagerV2.getInstance().room === room) {
                    activity.microphoneOperationFailed = retainFailure
                }
                if (retainFailure) {
                    activity.renderMicState(localParticipant.isMicrophoneEnabled())
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        LiveKitManagerV2.getInstance().roomName,
                        "microphone_mute_failed",
                        "connected",
                        "sdk_rejected_disable",
                    )
                    WKToastUtils.getInstance().showToast("麦克风未能关闭，请检查权限")
                }
            }
        } finally {
            // The delayed sync runs on every path past the early returns, including when
            // publishing throws.
            activity.syncActionStatusLater(200)
        }
    }
}
