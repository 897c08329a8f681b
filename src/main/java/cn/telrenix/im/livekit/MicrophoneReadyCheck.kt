/*
 * Reports the microphone ready only when its state exists, is not muted and its track is enabled.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

internal fun microphoneReadyCheck(expectedRoom: Room): () -> Boolean = {
    currentMicrophoneState(expectedRoom).let { state ->
        state != null &&
            !state.muted &&
            state.trackEnabled
    }
}
