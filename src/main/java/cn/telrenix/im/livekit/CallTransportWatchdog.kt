package cn.telrenix.im.livekit

/** Tells when the room has stayed disconnected for timeoutMs; once per outage. */
class CallTransportWatchdog(private val timeoutMs: Long) {
    private var disconnectedSince = -1L
    private var reported = false

    fun timedOut(connected: Boolean, nowMs: Long): Boolean {
        if (connected) {
            disconnectedSince = -1L
            reported = false
            return false
        }
        if (disconnectedSince < 0) disconnectedSince = nowMs
        if (reported || nowMs - disconnectedSince < timeoutMs) return false
        reported = true
        return true
    }
}
