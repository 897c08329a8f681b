package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

internal suspend fun awaitPeerAudioReadiness(
  maxAttempts: Int = 16,
  shouldContinue: () -> Boolean,
  isReady: () -> Boolean,
  wait: suspend (Long) -> Unit = { delay(it) },
): Boolean {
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
    // The last attempt skips the wait, so 16 attempts sleep at most 15 × 100 ms.
    if (attempt < maxAttempts - 1) {
      wait(100L)
    }
  }
  return false
}
