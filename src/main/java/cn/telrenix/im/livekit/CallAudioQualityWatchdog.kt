/*
 * Compares each sample with the one before it and grades the interval between them: DEGRADED for
 * the first poor interval, SUSTAINED for later consecutive ones. Any gap, a change of stream or a
 * healthy interval sets the counter back to zero and returns NORMAL.
 */
package cn.telrenix.im.livekit

class CallAudioQualityWatchdog {
  private var previous: CallAudioPacketSample? = null
  private var lastSampleAt = 0L
  private var poorIntervals = 0

  fun observe(sample: CallAudioPacketSample?, nowMs: Long): AudioQualityState {
    val old = previous
    // A gap of 0 ms, a gap over 10000 ms, or a clock that runs backward counts as no valid
    // interval.
    val elapsedMs = nowMs - lastSampleAt
    // The baseline is replaced even when the interval is rejected, so the next call compares
    // against this sample.
    previous = sample
    lastSampleAt = nowMs
    // Only consecutive samples of the same stream, at most 10 s apart, are compared.
    if (
      old == null ||
        sample == null ||
        sample.streamKey != old.streamKey ||
        sample.timestampUs <= old.timestampUs ||
        elapsedMs !in 1..<10_001 ||
        !isPoorInterval(old, sample)
    ) {
      poorIntervals = 0
      return AudioQualityState.NORMAL
    }
    poorIntervals++
    return if (poorIntervals == 1) AudioQualityState.DEGRADED
      else AudioQualityState.SUSTAINED
  }

  fun reset() {
    previous = null
    lastSampleAt = 0L
    poorIntervals = 0
  }

  private fun isPoorInterval(
    old: CallAudioPacketSample,
    sample: CallAudioPacketSample,
  ): Boolean {
    val packets = sample.packets - old.packets
    // These are deltas of cumulative counters; a missing baseline or a drop, such as a counter
    // reset, means the interval is not poor.
    val lost = sample.lost?.minus(old.lost ?: return false)
      ?.takeIf { it >= 0 } ?: return false
    val concealed = sample.concealed?.minus(old.concealed ?: return false)
      ?.takeIf { it >= 0 } ?: return false
    val expected = sample.samplesReceived
      ?.minus(old.samplesReceived ?: return false)
      ?.takeIf { it > 0 && concealed <= it } ?: return false
    if (packets <= 0) return false
    val lossRatio = lost.toDouble() / (packets + lost.toDouble())
    val silentConcealed = if (
      old.silentConcealed != null &&
        sample.silentConcealed != null
    ) (sample.silentConcealed - old.silentConcealed).takeIf {
      it >= 0 && it <= concealed
    } else null
    // Silent concealment is not counted as audible degradation.
    val concealedRatio = (concealed - (silentConcealed ?: 0L)).toDouble() /
      expected
    // For example, 5 lost with 45 packets give 5/50 = 0.1, which is at least 0.08.
    val bufferPoor = (lost >= 5 && lossRatio >= 0.08) ||
      hasHighBufferDelay(old, sample)
    return concealedRatio >= 0.03 &&
      (bufferPoor || (silentConcealed != null && concealedRatio >= 0.15))
  }

  // Average jitter buffer delay per emitted sample over the interval, in seconds.
  private fun hasHighBufferDelay(
    old: CallAudioPacketSample,
    sample: CallAudioPacketSample,
  ): Boolean {
    val delay = sample.bufferDelaySeconds?.minus(
      old.bufferDelaySeconds ?: return false,
    ) ?: return false
    val emitted = sample.bufferEmitted?.minus(
      old.bufferEmitted ?: return false,
    )
      ?.takeIf { it > 0 } ?: return false
    // For example, 6 s of added delay over 40 emitted gives 0.15 s, which is above 0.12.
    return delay / emitted >= 0.12
  }
}
