/*
 * Runs microphone publish, disable and repair steps one at a time behind a single mutex, and
 * checks each result by reading the state again after a fixed delay. Callers pass in the real
 * enable, disable and state-reading steps. A shouldContinue check around every suspension lets a
 * newer request make an older one return SUPERSEDED.
 */
package cn.telrenix.im.livekit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The wait parameter defaults to coroutine delay, and passing one shared Mutex to several
 * instances makes them run one at a time as well.
 */
class MicrophonePublishRetrier(
    private val wait: suspend (Long) -> Unit = { delay(it) },
    private val operationMutex: Mutex = Mutex()
) {
    suspend fun publish(
        enable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean
    ): MicrophonePublishResult =
        operationMutex.withLock {
            // With two attempts, a full failure costs two enable calls and about 600 ms of
            // waiting.
            repeat(MAX_ATTEMPTS) {
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                try {
                    val accepted = enable()
                    if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                    wait(VERIFY_DELAY_MS)
                    if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                    // Success needs both the call's acceptance and the microphone still reading as
                    // enabled 300 ms later.
                    if (accepted && isEnabled()) return MicrophonePublishResult.PUBLISHED
                } catch (error: CancellationException) {
                    // Cancellation is rethrown, so it ends the coroutine instead of counting as a
                    // failed attempt.
                    throw error
                } catch (_: Exception) {
                    // 失败时进入下一次尝试。
                }
            }
            if (shouldContinue()) MicrophonePublishResult.FAILED else MicrophonePublishResult.SUPERSEDED
        }

    suspend fun disable(
        disable: suspend () -> Boolean,
        isEnabled: () -> Boolean
    ): Boolean =
        operationMutex.withLock {
            try {
                val accepted = disable()
                wait(VERIFY_DELAY_MS)
                // This is true only when the call was accepted and the microphone reads as off
                // after the delay.
                accepted && !isEnabled()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // 任一步骤失败都视为未关闭。
                false
            }
        }

    suspend fun repair(
        disable: suspend () -> Boolean,
        enable: suspend () -> Boolean,
        isEnabled: () -> Boolean,
        shouldContinue: () -> Boolean
    ): MicrophonePublishResult =
        operationMutex.withLock {
            if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
            val disableAccepted = try {
                disable()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            wait(VERIFY_DELAY_MS)
            if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
            // A rejected or failed disable is accepted if the microphone already reads as off, and
            // repair stops only if it is still on.
            if (!disableAccepted && isEnabled()) return MicrophonePublishResult.FAILED

            repeat(MAX_ATTEMPTS) {
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                val enableAccepted = try {
                    enable()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    false
                }
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                wait(VERIFY_DELAY_MS)
                if (!shouldContinue()) return MicrophonePublishResult.SUPERSEDED
                if (enableAccepted && isEnabled()) return MicrophonePublishResult.PUBLISHED
            }
            // When the attempts run out, the result is FAILED only if the request is still
            // current.
            if (shouldContinue()) MicrophonePublishResult.FAILED else MicrophonePublishResult.SUPERSEDED
        }

    private companion object {
        private const val MAX_ATTEMPTS = 2
        private const val VERIFY_DELAY_MS = 300L
    }
}
