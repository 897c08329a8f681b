/*
 * Turns a list of stats rows (key-to-value maps) for one stream into a snapshot of audio counters,
 * or null when the input is unusable. The packet count is summed over all rows. The detailed
 * counters are filled only from a single row and are null otherwise.
 */
package cn.telrenix.im.livekit

data class CallAudioPacketSample(
  val streamKey: String,
  val packets: Long,
  val timestampUs: Double,
  val lost: Long? = null,
  val concealed: Long? = null,
  val samplesReceived: Long? = null,
  val bufferDelaySeconds: Double? = null,
  val bufferEmitted: Long? = null,
  val silentConcealed: Long? = null,
) {
  companion object {
    fun fromStats(
      streamKey: String,
      timestampUs: Double,
      rows: List<Map<String, Any?>>,
    ): CallAudioPacketSample? {
      // Without a key, a finite positive timestamp and at least one row, no sample is built.
      if (
        streamKey.isEmpty() ||
          !timestampUs.isFinite() ||
          timestampUs <= 0 ||
          rows.isEmpty()
      ) return null
      // Sum of packetsReceived over all rows; any invalid value or overflow rejects the sample.
      val packets = rows.fold(0L) { total, row ->
        val value = (row["packetsReceived"] as? Number)?.toDouble()
        // Fractions, negatives and sums past Long.MAX_VALUE make the whole fromStats call return
        // null, for example 3.5 or a second huge row.
        if (
          value == null ||
            !value.isFinite() ||
            value < 0 ||
            value >= Long.MAX_VALUE.toDouble() ||
            value % 1 != 0.0 ||
            value.toLong() > Long.MAX_VALUE - total
        ) return null
        total + value.toLong()
      }
      // Non-negative whole-number counter, or null when missing or invalid.
      fun counter(map: Map<String, Any?>?, key: String): Long? =
        (map?.get(key) as? Number)?.toDouble()
          ?.takeIf {
            it.isFinite() &&
              it >= 0 &&
              it < Long.MAX_VALUE.toDouble() &&
              it % 1 == 0.0
          }
          ?.toLong()
      // Detailed counters are only taken when there is exactly one row.
      val row = rows.singleOrNull()
      // Delay is a cumulative number of seconds, so fractions are kept; a negative or non-finite
      // delay becomes null.
      val delay = (row?.get("jitterBufferDelay") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it >= 0 }
      return CallAudioPacketSample(
        streamKey,
        packets,
        timestampUs,
        counter(row, "packetsLost"),
        counter(row, "concealedSamples"),
        counter(row, "totalSamplesReceived"),
        delay,
        counter(row, "jitterBufferEmittedCount"),
        counter(row, "silentConcealedSamples"),
      )
    }
  }
}
