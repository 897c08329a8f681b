package cn.telrenix.im.livekit

internal class CallMicrophoneIntent {
    var enabled = true
        set(value) {
            field = value
            revision++
        }

    /** How often the intent changed in this call; 0 while it was never changed. */
    var revision = 0L
        private set

    fun resetForNewCall() {
        enabled = true
        revision = 0L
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
