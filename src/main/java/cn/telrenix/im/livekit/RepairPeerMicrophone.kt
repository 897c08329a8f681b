package cn.telrenix.im.livekit

import io.livekit.android.room.Room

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
    // The call may have ended or the room changed during the suspended repair; then nothing is
    // reported.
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
    // Refreshes the action status after 200 ms.
    syncActionStatusLater(200)
}
