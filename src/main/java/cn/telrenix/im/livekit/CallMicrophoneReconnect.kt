/*
 * Drives the local microphone toward a desired on/off state after a reconnect. Each pass takes a
 * snapshot of the mute and track-enabled flags, calls the caller's repair or mute action when the
 * snapshot doesn't match, and then classifies the outcome. Room access, timing and the supersede
 * check all come in as lambdas, so the loop itself keeps no state between calls.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

internal fun currentMicrophoneState(room: Room): ReconnectedMicrophoneState? {
    // Returns null when there is no microphone publication or no attached track, or when reading
    // the flags throws.
    val publication = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE) ?: return null
    val track = publication.track ?: return null
    return try {
        ReconnectedMicrophoneState(
            publication.muted,
            track.enabled,
        )
    } catch (error: Throwable) {
        null
    }
}

// Polls up to 80 times, waiting 250 ms between attempts, until the microphone matches the desired state.
internal suspend fun restoreReconnectedMicrophone(
    shouldContinue: () -> Boolean,
    desiredEnabled: () -> Boolean,
    state: () -> ReconnectedMicrophoneState?,
    mute: suspend () -> Boolean,
    repair: suspend () -> MicrophonePublishResult,
    wait: suspend (Long) -> Unit,
): MicrophoneReconnectResult {
    repeat(80) {
        if (!shouldContinue()) return MicrophoneReconnectResult.SUPERSEDED
        val enabled = desiredEnabled()
        val snapshot = state()
        if (snapshot != null) {
            when {
                enabled && !snapshot.muted && snapshot.trackEnabled -> {
                    return MicrophoneReconnectResult.READY
                }
                !enabled && snapshot.muted && !snapshot.trackEnabled -> {
                    return MicrophoneReconnectResult.MUTED
                }
                // The target is on but the mic is muted or its track is disabled, so repair; any
                // other mismatch goes to mute.
                enabled -> repair()
                else -> mute()
            }
            if (!shouldContinue()) return MicrophoneReconnectResult.SUPERSEDED
            // If the target flipped while the action ran, skip the result and retry with the new
            // target after the wait.
            if (desiredEnabled() == enabled) {
                // Gives FAILED, with no retry, when the action did not reach the target state.
                return microphoneResult(enabled, state())
            }
        }
        // A null snapshot only waits, so a missing publication costs about 20 s (80 × 250 ms)
        // before the result below.
        wait(250L)
    }
    if (!shouldContinue()) return MicrophoneReconnectResult.SUPERSEDED
    return if (desiredEnabled()) MicrophoneReconnectResult.MISSING else MicrophoneReconnectResult.MUTED
}

private fun microphoneResult(
    desiredEnabled: Boolean,
    snapshot: ReconnectedMicrophoneState?,
): MicrophoneReconnectResult = when {
    desiredEnabled && snapshot != null && !snapshot.muted && snapshot.trackEnabled -> MicrophoneReconnectResult.READY
    !desiredEnabled && snapshot != null && snapshot.muted && !snapshot.trackEnabled -> MicrophoneReconnectResult.MUTED
    else -> MicrophoneReconnectResult.FAILED
}
