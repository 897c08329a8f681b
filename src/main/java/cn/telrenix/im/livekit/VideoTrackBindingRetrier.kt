/*
 * Attaches a resolved track and waits for its first frame, up to maxAttempts times. Between failed
 * tries it detaches the track and pauses. A caller-supplied shouldContinue check stops the work
 * early.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.delay

internal class VideoTrackBindingRetrier<T : Any>(
    private val maxAttempts: Int = 3,
    private val retryDelayMs: Long = 300L,
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    init {
        require(maxAttempts > 0) { "maxAttempts must be positive" }
    }

    suspend fun bind(
        resolveTrack: () -> T?,
        attach: suspend (T) -> Unit,
        detach: suspend (T) -> Unit,
        awaitFirstFrame: suspend (T) -> Boolean,
        shouldContinue: () -> Boolean,
    ): VideoTrackBindingResult {
        repeat(maxAttempts) { attempt ->
            if (!shouldContinue()) return VideoTrackBindingResult.SUPERSEDED
            // A missing track ends the call at once instead of being retried.
            val track = resolveTrack()
                ?: return if (shouldContinue()) VideoTrackBindingResult.WAITING_FOR_TRACK
                else VideoTrackBindingResult.SUPERSEDED
            attach(track)
            val rendered = awaitFirstFrame(track)
            // Checked before rendered, so a binding superseded during the frame wait reports
            // SUPERSEDED even if a frame arrived.
            if (!shouldContinue()) return VideoTrackBindingResult.SUPERSEDED
            if (rendered) return VideoTrackBindingResult.RENDERED
            // The last attempt leaves the track attached.
            if (attempt < maxAttempts - 1) detach(track)
            if (!shouldContinue()) return VideoTrackBindingResult.SUPERSEDED
            if (attempt < maxAttempts - 1) wait(retryDelayMs)
        }
        return VideoTrackBindingResult.FAILED
    }
}
