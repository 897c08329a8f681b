/*
 * Re-publishes the local microphone by toggling it off and then on through the activity's retrier,
 * with one variant for the calling screen and one for the receiving screen. Each variant passes
 * disable, enable, enabled-check and still-valid callbacks. It reports completed or failed only if
 * the screen is live and both the activity and the manager still hold the same room. It then
 * schedules an action-status sync 200 ms later.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import java.util.Locale

internal suspend fun LiveVideoCallingActivity.repairPeerMicrophone(
    expectedRoom: Room,
    manager: LiveKitManagerV2,
) {
    val participant = expectedRoom.localParticipant
    val result = microphonePublishRetrier.repair(
        { participant.setMicrophoneEnabled(false) },
        { participant.setMicrophoneEnabled(true) },
        { participant.isMicrophoneEnabled() },
        RepairRoomStillValid(this, expectedRoom, manager),
    )
    // Repair suspends, so the room may have been swapped or the screen closed in the meantime; a
    // stale result is dropped without a report.
    if (isExiting || room !== expectedRoom || manager.room !== expectedRoom) return
    RtcDiagnostics.report(
        applicationContext,
        manager.roomName,
        if (result == MicrophonePublishResult.PUBLISHED) {
            "peer_microphone_repair_completed"
        } else {
            "peer_microphone_repair_failed"
        },
        "connected",
        result.name.lowercase(),
    )
    syncActionStatusLater(200)
}

internal suspend fun repairPeerMicrophone(
    expectedRoom: Room,
    activity: LiveVideoReceivingActivity,
    manager: LiveKitManagerV2
) {
    val localParticipant = expectedRoom.localParticipant
    val result = activity.microphonePublishRetrier.repair(
        { localParticipant.setMicrophoneEnabled(false) },
        { localParticipant.setMicrophoneEnabled(true) },
        MicrophoneEnabledCheck(localParticipant),
        RepairResultCheck(activity, expectedRoom, manager)
    )
    // This is the same staleness guard as the calling variant, written as a positive condition.
    if (!activity.isExiting &&
        activity.room === expectedRoom &&
        manager.room === expectedRoom
    ) {
        val event = if (result == MicrophonePublishResult.PUBLISHED) {
            "peer_microphone_repair_completed"
        } else {
            "peer_microphone_repair_failed"
        }
        RtcDiagnostics.report(
            activity.applicationContext,
            manager.roomName,
            event,
            "connected",
            result.name.lowercase(Locale.ROOT)
        )
        activity.syncActionStatusLater(200L)
    }
}
