package cn.telrenix.im.livekit

/**
 * Tells when the received audio packet count of one stream has not grown for windowMs; once per
 * stall. A missing sample or a new stream starts over.
 */
class CallAudioPacketWatchdog(private val windowMs: Long = 20_000) {
    private var previous: CallAudioPacketSample? = null
    private var progressAt = 0L
    private var reported = false

    fun reset() {
        previous = null
        reported = false
    }

    fun observe(sample: CallAudioPacketSample?, nowMs: Long): Boolean {
        val last = previous
        if (sample == null) {
            reset()
            return false
        }
        previous = sample
        if (last == null || last.streamKey != sample.streamKey || sample.packets > last.packets) {
            progressAt = nowMs
            reported = false
            return false
        }
        if (reported || nowMs - progressAt < windowMs) return false
        reported = true
        return true
    }
}
