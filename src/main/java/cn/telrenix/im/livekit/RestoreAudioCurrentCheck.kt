package cn.telrenix.im.livekit

import io.livekit.android.room.Room

/**
 * The activity, its room, the manager, the cleanup flag and microphoneReconnectAttemptId are read
 * when the check runs, so a newer activity, room or attempt makes this one stale.
 */
internal fun LiveVideoCallingActivity.restoreAudioCurrentCheck(
    expectedActivity: LiveVideoCallingActivity,
    expectedRoom: Room,
    expectedManager: LiveKitManagerV2,
    expectedAttemptId: Long,
): () -> Boolean = {
    RestoreAudioAfterReconnectCheck.isCurrent(
        activeActivity = this,
        expectedActivity = expectedActivity,
        activeRoom = room,
        expectedRoom = expectedRoom,
        activeManager = LiveKitManagerV2.instance,
        managerCleanedUp = expectedManager.isCleanedUp(),
        attemptId = expectedAttemptId,
        currentAttemptId = microphoneReconnectAttemptId,
    )
}
