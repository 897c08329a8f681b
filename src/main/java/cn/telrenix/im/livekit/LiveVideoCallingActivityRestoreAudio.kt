/*
 * Restores the local microphone after a LiveKit room reconnect, for one room and one reconnect
 * generation. The body passes restoreReconnectedMicrophone lambdas that check whether the run is
 * still current, read the desired and actual microphone state, disable or repair publishing
 * through microphonePublishRetrier, and wait. It then records the outcome, reports it and may
 * recover the audio transport. Every check goes through isMicrophoneReconnectCurrent, so the
 * result of a superseded run is ignored.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

internal suspend fun LiveVideoCallingActivity.restoreAudioAfterReconnectBody(
    expectedRoom: Room,
    generation: Long
) {
    val manager = LiveKitManagerV2.getInstance()
    // This stays false unless a verified outcome sets it. The finally block copies it out only
    // while this generation is still the latest, so an exception or stale return clears the
    // pending flag.
    var reconnectPending = false
    try {
        val result = restoreReconnectedMicrophone(
            { isMicrophoneReconnectCurrent(expectedRoom, manager, generation) },
            { microphoneDesiredEnabled },
            { currentMicrophoneState(expectedRoom) },
            {
                microphonePublishRetrier.disable(
                    { expectedRoom.localParticipant.setMicrophoneEnabled(false) },
                    { !expectedRoom.localParticipant.isMicrophoneEnabled() }
                )
            },
            {
                microphonePublishRetrier.repair(
                    { expectedRoom.localParticipant.setMicrophoneEnabled(false) },
                    { expectedRoom.localParticipant.setMicrophoneEnabled(true) },
                    {
                        // Repair succeeds only when a local track exists, is unmuted and is
                        // enabled.
                        val state = currentMicrophoneState(expectedRoom)
                        state != null && !state.muted && state.trackEnabled
                    },
                    {
                        // Repair continues only while this run is current and the user still wants
                        // the microphone on.
                        isMicrophoneReconnectCurrent(expectedRoom, manager, generation) &&
                                microphoneDesiredEnabled
                    }
                )
            },
            { delay(it) }
        )

        if (!isMicrophoneReconnectCurrent(expectedRoom, manager, generation)) return
        // Muted with no local microphone track left: the reconnect still has to restore it later.
        reconnectPending = result == MicrophoneReconnectResult.MUTED &&
                currentMicrophoneState(expectedRoom) == null
        microphoneOperationFailed = result == MicrophoneReconnectResult.MISSING ||
                result == MicrophoneReconnectResult.FAILED
        RtcDiagnostics.report(
            applicationContext,
            manager.roomName,
            "microphone_reconnect_verified",
            "connected",
            result.name.lowercase()
        )
        // MISSING or FAILED triggers transport recovery; any other result only schedules a status
        // refresh.
        if (microphoneOperationFailed) recoverAudioTransport(
            expectedRoom,
            false
        )
        syncActionStatusLater(200L)
    } finally {
        if (microphoneReconnectGeneration == generation) {
            microphoneReconnectPending = reconnectPending
        }
    }
}

private fun LiveVideoCallingActivity.isMicrophoneReconnectCurrent(
    expectedRoom: Room,
    manager: LiveKitManagerV2,
    generation: Long
): Boolean {
    // All five checks must hold. The === comparisons mean a replaced Room instance makes the run
    // stale even if it is connected.
    return !isExiting &&
            room === expectedRoom &&
            manager.room === expectedRoom &&
            expectedRoom.state == Room.State.CONNECTED &&
            microphoneReconnectGeneration == generation
}
