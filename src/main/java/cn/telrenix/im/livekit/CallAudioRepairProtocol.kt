/*
 * Defines a data message that asks room peers to repair microphone audio, plus a bounded poll that
 * waits for peer audio to become ready. The sender and the receiver must use the same topic and
 * payload bytes, and isRepairRequest requires both to match exactly.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import kotlinx.coroutines.delay

object CallAudioRepairProtocol {
    const val TOPIC = "changji.call.audio-repair.v1"
    private const val REQUEST = "repair-microphone:v1"

    /**
     * A new array is built on each access, so changing one copy never alters the payload used for
     * matching.
     */
    val requestPayload: ByteArray
        get() = REQUEST.toByteArray(Charsets.UTF_8)

    /**
     * The request is published as reliable data on the repair topic, and the outcome comes back as
     * a Result.
     */
    suspend fun sendRepairRequest(room: Room): Result<Unit> =
        room.localParticipant.publishData(requestPayload, DataPublishReliability.RELIABLE, TOPIC)

    fun isRepairRequest(topic: String?, payload: ByteArray): Boolean =
        topic == TOPIC && payload.contentEquals(requestPayload)
}

/**
 * Each attempt checks shouldContinue before isReady and waits 100 ms between attempts but not
 * after the last. With the default 16 attempts this comes to at most 15 waits, or 1.5 s.
 */
internal suspend fun awaitPeerAudioReadiness(
  maxAttempts: Int = 16,
  shouldContinue: () -> Boolean,
  isReady: () -> Boolean,
  wait: suspend (Long) -> Unit = { delay(it) },
): Boolean {
  // A non-positive attempt count returns false without calling either callback.
  if (maxAttempts <= 0) {
    return false
  }
  repeat(maxAttempts) { attempt ->
    if (!shouldContinue()) {
      return false
    }
    if (isReady()) {
      return true
    }
    if (attempt < maxAttempts - 1) {
      wait(100L)
    }
  }
  return false
}
