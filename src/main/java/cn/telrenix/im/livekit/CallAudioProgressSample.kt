/*
 * Holds one reading of a named counter for a stream, built from a stats row only when the counter
 * is numeric and the key, timestamp and value are all usable.
 */
package cn.telrenix.im.livekit

data class CallAudioProgressSample(
    val streamKey: String,
    val value: Double,
    val timestampUs: Double,
) {
    companion object {
        fun fromStats(
            streamKey: String,
            timestampUs: Double,
            row: Map<String, Any?>,
            counter: String,
        ): CallAudioProgressSample? {
            // A missing counter, or one whose value is not a Number such as a string, yields null.
            val value = (row[counter] as? Number)?.toDouble() ?: return null
            // Rejects an empty key, a NaN, infinite or non-positive timestamp, and a NaN, infinite
            // or negative value. A value of zero is accepted.
            return if (
                streamKey.isEmpty() ||
                !timestampUs.isFinite() ||
                timestampUs <= 0 ||
                !value.isFinite() ||
                value < 0
            ) {
                null
            } else {
                CallAudioProgressSample(streamKey, value, timestampUs)
            }
        }
    }
}
