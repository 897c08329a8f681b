package cn.telrenix.im.livekit

import io.livekit.android.room.Room

/**
 * The cleanup flag and microphoneReconnectAttemptId are read when the check runs, so a newer
 * attempt makes this one stale.
 */
internal fun LiveVideoCallingActivity.restoreAudioCurrentCheck(
    expectedActivity: LiveVideoCallingActivity,
    expectedRoom: Room,
    expectedManager: LiveKitManagerV2,
    expectedAttemptId: Long,
): () -> Boolean = {
    RestoreAudioAfterReconnectCheck.isCurrent(
        activeActivity = expectedActivity,
        expectedActivity = expectedActivity,
        activeRoom = expectedRoom,
        expectedRoom = expectedRoom,
        activeManager = expectedManager,
        managerCleanedUp = expectedManager.isCleanedUp(),
        attemptId = expectedAttemptId,
        currentAttemptId = microphoneReconnectAttemptId,
    )
}
