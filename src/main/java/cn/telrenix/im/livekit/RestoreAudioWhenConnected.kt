/*
 * After 100 ms it starts transport monitoring on the current room. If that room is connected,
 * audio is restored now; otherwise the microphone is flagged for restore on reconnect. Readiness
 * is restored in both cases.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

import kotlinx.coroutines.delay

internal suspend fun LiveVideoCallingActivity.restoreAudioWhenConnected() {
    // Short delay before restoring the requested audio state.
    delay(100)
    room?.let { connectedRoom ->
        startTransportMonitor(connectedRoom)
        if (connectedRoom.state == Room.State.CONNECTED) {
            restoreAudioAfterReconnect()
        } else {
            microphoneReconnectPending = true
        }
    }
    restoreAudioReadinessOrVideoCall()
}
