/*
 * Restores the local microphone once a room has reconnected, then records and acts on the outcome.
 * The shared restore routine gets lambdas that check the reconnect is still current, read the
 * degraded flag and the live microphone state, re-enable publishing according to the activity's
 * publish-mute choice, and wait. After it returns, the result is reported, a missing or failed
 * microphone triggers audio transport recovery, and a status sync is scheduled. The
 * pending-reconnect flag is settled in the finally block.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import java.util.Locale

private suspend fun restoreAudioAfterReconnect(
    activity: LiveVideoReceivingActivity,
    expectedRoom: Room,
    generation: Long,
) {
    val manager = LiveKitManagerV2.getInstance()
    var keepPending = false
    try {
        val result = restoreReconnectedMicrophone(
            { isCurrentReconnect(activity, expectedRoom, manager, generation) },
            { activity.microphoneDegraded },
            { currentMicrophoneState(expectedRoom) },
            { expectedRoom.localParticipant.setMicrophoneEnabled(!activity.microphonePublishMuted) },
            { isCurrentReconnect(activity, expectedRoom, manager, generation) },
            { delayMillis -> delay(delayMillis) },
        )
        // The restore suspends, so the room may have changed or a newer reconnect started
        // meanwhile; returning here skips all bookkeeping, and the finally block then clears the
        // pending flag only if this generation is still current.
        if (!isCurrentReconnect(activity, expectedRoom, manager, generation)) return

        // 结果为静音但读不到本地麦克风状态时，保留待恢复标记。
        keepPending = result == MicrophoneReconnectResult.MUTED &&
            currentMicrophoneState(expectedRoom) == null

        // Only MISSING and FAILED count as failures; READY, MUTED and SUPERSEDED leave the flag
        // false and skip transport recovery.
        activity.microphoneOperationFailed = result == MicrophoneReconnectResult.MISSING ||
            result == MicrophoneReconnectResult.FAILED
        RtcDiagnostics.report(
            activity.applicationContext,
            manager.roomName,
            "microphone_reconnect_verified",
            "connected",
            result.name.lowercase(Locale.ROOT),
        )
        if (activity.microphoneOperationFailed) {
            activity.recoverAudioTransport(expectedRoom, false)
        }
        activity.syncActionStatusLater(200)
    } finally {
        // A newer reconnect bumps the generation, so this stale run must not overwrite that
        // reconnect's pending flag.
        if (activity.microphoneReconnectGeneration == generation) {
            activity.microphoneReconnectPending = keepPending
        }
    }
}

private fun isCurrentReconnect(
    activity: LiveVideoReceivingActivity,
    room: Room,
    manager: LiveKitManagerV2,
    generation: Long,
): Boolean {
    // Reference equality requires that both the activity and the manager still hold this exact
    // Room instance, not just an equal one.
    return !activity.isExiting && activity.room === room && manager.room === room &&
        room.state == Room.State.CONNECTED &&
        activity.microphoneReconnectGeneration == generation
}
