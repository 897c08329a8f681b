/*
 * Detects an audio counter that has stopped advancing. It is fed one sample per poll, and observe
 * returns true once when one stream's value has stayed the same across at least four closely
 * spaced samples that span timeoutMs. A gap, a new stream or a changed value restarts the window.
 * A null sample or a timestamp that does not advance resets the watchdog completely.
 */
package cn.telrenix.im.livekit

class CallAudioFlowWatchdog(
    private val timeoutMs: Long = 20_000,
    private val maxSampleGapMs: Long = 10_000,
) {
    private var previous: CallAudioProgressSample? = null
    private var progressAt = 0L
    private var lastSampleAt = 0L
    private var samples = 0
    private var reported = false

    fun observe(sample: CallAudioProgressSample?, nowMs: Long): Boolean {
        val previous = this.previous
        // Stats timestamps must strictly increase, so a repeated or older report clears all state.
        if (sample == null || previous != null && sample.timestampUs <= previous.timestampUs) {
            reset()
            return false
        }
        // The counter stayed the same across closely spaced samples of one stream
        val consecutiveSample = previous != null &&
            nowMs - lastSampleAt in 1..maxSampleGapMs &&
            previous.streamKey == sample.streamKey &&
            previous.value == sample.value
        // The gap must fall between 1 and maxSampleGapMs, so a call in the same millisecond or one
        // after more than 10 s restarts the count.
        if (consecutiveSample) {
            samples += 1
        } else {
            progressAt = nowMs
            samples = 1
            reported = false
        }
        this.previous = sample
        lastSampleAt = nowMs
        // Example with the defaults, polling every 5 s while the value is stuck from t=0: at 15 s
        // the count is 4 but only 15 s have passed, and at 20 s it returns true. The reported flag
        // then blocks any repeat until the value or the stream changes.
        if (!reported && samples >= 4 && nowMs - progressAt >= timeoutMs) {
            reported = true
            return true
        }
        return false
    }

    /**
     * progressAt and lastSampleAt are left as they are, but with previous cleared the next observe
     * is non-consecutive and sets them again.
     */
    fun reset() {
        previous = null
        samples = 0
        reported = false
    }
}
