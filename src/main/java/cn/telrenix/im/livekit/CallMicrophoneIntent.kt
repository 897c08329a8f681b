package cn.telrenix.im.livekit

internal class CallMicrophoneIntent {
    var enabled = true

    fun resetForNewCall() {
        enabled = true
    }

    /**
     * Stops the track only for the current microphone while muted is intended. Returns whether it
     * stopped.
     */
    fun enforceMute(
        isCurrentMicrophone: Boolean,
        stopTrack: () -> Unit,
    ): Boolean {
        if (!isCurrentMicrophone || enabled) return false
        stopTrack()
        return true
    }
}
