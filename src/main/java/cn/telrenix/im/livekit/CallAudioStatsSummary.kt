/*
 * Formats lists of audio stats maps into one semicolon-separated line of key=value pairs covering
 * received, sent and locally captured audio. Each field either sums one numeric key across the
 * maps or takes its maximum. The result prints with six decimals, or as a whole number for
 * counters. A field reads na when its list is empty or when any map lacks a finite, non-negative
 * number under that key.
 */
package cn.telrenix.im.livekit

import java.util.Locale

internal object CallAudioStatsSummary {
  fun describe(
    inbound: List<Map<String, Any?>>,
    outbound: List<Map<String, Any?>>,
    sources: List<Map<String, Any?>>,
  ): String =
    listOf(
      "rx_energy=${inbound.total("totalAudioEnergy")}",
      "rx_level=${inbound.max("audioLevel")}",
      "rx_samples_s=${inbound.total("totalSamplesDuration")}",
      "rx_concealed=${inbound.total("concealedSamples", integer = true)}",
      "tx_packets=${outbound.total("packetsSent", integer = true)}",
      "tx_bytes=${outbound.total("bytesSent", integer = true)}",
      "tx_energy=${sources.total("totalAudioEnergy")}",
      "tx_level=${sources.max("audioLevel")}",
      "tx_samples_s=${sources.total("totalSamplesDuration")}",
    ).joinToString(separator = ";")

  private fun List<Map<String, Any?>>.total(
    key: String,
    integer: Boolean = false,
  ): String {
    if (isEmpty()) {
      return "na"
    }
    val values = map { (it[key] as? Number)?.toDouble() }
    if (values.any { it == null || it.isInfinite() || it.isNaN() || it < 0.0 }) {
      return "na"
    }
    // For example, values 1.5 and 2.25 print 3.750000. With integer set, a sum of 12.0 prints 12,
    // and any fraction is cut off by toLong.
    val value = values.sumOf { it ?: 0.0 }
    // Finite inputs can still overflow to infinity when summed, which is why the result is checked
    // again.
    if (value.isInfinite() || value.isNaN()) {
      return "na"
    }
    return if (integer) value.toLong().toString() else String.format(Locale.ROOT, "%.6f", value)
  }

  private fun List<Map<String, Any?>>.max(key: String): String {
    if (isEmpty()) {
      return "na"
    }
    val values = map { (it[key] as? Number)?.toDouble() }
    if (values.any { it == null || it.isInfinite() || it.isNaN() || it < 0.0 }) {
      return "na"
    }
    // The list is known to be non-empty and free of nulls here, so the fallbacks never change the
    // result.
    val value = values.maxOfOrNull { it ?: 0.0 } ?: return "na"
    if (value.isInfinite() || value.isNaN()) {
      return "na"
    }
    return String.format(Locale.ROOT, "%.6f", value)
  }
}
