/*
 * Suspend action that turns the given participant's microphone on, returning the Boolean from
 * setMicrophoneEnabled.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.participant.LocalParticipant

internal fun enableMicrophoneAction(participant: LocalParticipant): suspend () -> Boolean = {
    participant.setMicrophoneEnabled(true)
}
