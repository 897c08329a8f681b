/*
 * Joins a call target under one overall timeout, checking through isCurrent before and after each
 * join and pause whether the target is still wanted, and throwing CancellationException once it is
 * not. A failed join gets one retry, after 400 ms, on the target that replace returns, if
 * retryableInitialConnection accepts the failure. The active flag blocks overlapping connect calls
 * and is cleared in finally.
 */
package cn.telrenix.im.livekit

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Runs the first connection attempt for a call within a timeout. Only one attempt may be
 * active at a time; a retryable failure is retried once with a replacement target.
 */
class CallInitialConnection {
    /**
     * True only while connect runs, so a second concurrent call fails the check.
     */
    var active = false
        private set

    suspend fun <T> connect(
        initial: T,
        timeoutMs: Long,
        isCurrent: (T) -> Boolean,
        join: suspend (T) -> Unit,
        replace: (T) -> T?,
        onFailure: (Throwable, Boolean) -> Unit = { _, _ -> }
    ): T {
        check(!active)
        active = true
        try {
            // The timeout covers both attempts and the pause together, not each join separately.
            return withTimeout<T>(timeoutMs) {
                var target = initial
                var retried = false
                while (true) {
                    currentCoroutineContext().ensureActive()
                    if (!isCurrent(target)) throw CancellationException("Call superseded")
                    val failure: Exception = try {
                        join(target)
                        currentCoroutineContext().ensureActive()
                        if (!isCurrent(target)) throw CancellationException("Call superseded")
                        return@withTimeout target
                    } catch (error: CancellationException) {
                        // Rethrows when this coroutine itself was cancelled or timed out, so only
                        // a cancellation raised by join is converted, and that IOException then
                        // counts as retryable.
                        currentCoroutineContext().ensureActive()
                        // A cancellation raised while joining is reported as an I/O failure.
                        IOException("SDK cancelled initial join", error)
                    } catch (error: Exception) {
                        error
                    }
                    currentCoroutineContext().ensureActive()
                    if (!isCurrent(target)) throw CancellationException("Call superseded")
                    // After one retry, every later failure is thrown, even an IOException.
                    val retryable = !retried && retryableInitialConnection(failure)
                    onFailure(failure, retryable)
                    if (!retryable) throw failure
                    retried = true
                    delay(400)
                    if (!isCurrent(target)) throw CancellationException("Call superseded")
                    // A null replacement ends the attempt with the failure itself.
                    target = replace(target) ?: throw failure
                }
                @Suppress("UNREACHABLE_CODE")
                error("unreachable")
            }
        } finally {
            active = false
        }
    }
}
