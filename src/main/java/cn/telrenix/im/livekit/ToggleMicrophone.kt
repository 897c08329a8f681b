/*
 * Flips the user's desired microphone state and applies it to the active room. The new intent is
 * stored and rendered before any SDK call. Enabling during a reconnect or while disconnected is
 * left to the reconnect restore. Otherwise enabling publishes, and disabling goes through
 * microphonePublishRetrier, which records failure and reverts the icon.
 */
package cn.telrenix.im.livekit

import com.chat.base.utils.WKToastUtils

import io.livekit.android.room.Room

internal suspend fun LiveVideoCallingActivity.toggleMicrophone() {
    // With no room there is nothing to toggle, and no status sync is scheduled.
    val targetRoom = room ?: return
    val participant = targetRoom.localParticipant.also { localParticipant = it }
    // The intent comes from the stored desire and the last failure flag, not from the SDK's
    // current state.
    val nextEnabled = nextMicrophoneToggleIntent(
        currentlyDesiredEnabled = microphoneDesiredEnabled,
        microphoneOperationFailed = microphoneOperationFailed,
    )
    microphoneDesiredEnabled = nextEnabled
    // Cleared before the attempt; only the disable branch below sets it again.
    microphoneOperationFailed = false
    renderMicState(nextEnabled)
    // Enabling while a reconnect is pending or the room is not connected goes through the reconnect restore.
    if (nextEnabled && (microphoneReconnectPending || targetRoom.state != Room.State.CONNECTED)) {
        // Restores at once only when connected with no reconnect job running. Otherwise only the
        // intent is kept, and the method returns without a status sync.
        if (targetRoom.state == Room.State.CONNECTED && microphoneReconnectJob?.isActive != true) {
            restoreAudioAfterReconnect()
        }
        return
    }

    try {
        if (nextEnabled) {
            publishMicrophone()
        } else {
            val confirmedDisabled = microphonePublishRetrier.disable(
                disableAction = disableMicrophoneAction(participant),
                disabledCheck = microphoneEnabledCheck(participant),
            )
            // Only record the failure while this room is still the active one.
            if (
                targetRoom === room &&
                LiveKitManagerV2.instance.room === targetRoom
            ) {
                microphoneOperationFailed = !confirmedDisabled
            }
            if (!confirmedDisabled) {
                // Reverts the optimistically rendered icon to what the SDK reports.
                renderMicState(participant.isMicrophoneEnabled())
                RtcDiagnostics.report(
                    context = applicationContext,
                    roomName = LiveKitManagerV2.instance.roomName,
                    eventType = "microphone_mute_failed",
                    status = "connected",
                    detail = "sdk_rejected_disable",
                )
                WKToastUtils.getInstance().showToast("麦克风未能关闭，请检查权限")
            }
        }
    } finally {
        // Runs on both branches even if they throw; the early returns above skip it.
        syncActionStatusLater(200L)
    }
}
