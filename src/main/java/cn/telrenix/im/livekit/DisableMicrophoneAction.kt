/*
 * Builds a suspend action that turns the given participant's microphone off and returns the
 * Boolean from setMicrophoneEnabled.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal fun disableMicrophoneAction(participant: LocalParticipant): suspend () -> Boolean = {
    participant.setMicrophoneEnabled(false)
}
