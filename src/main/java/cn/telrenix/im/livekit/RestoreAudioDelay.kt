package cn.telrenix.im.livekit

/**
 * Adapts the coroutine delay into a suspend (Long) -> Unit function that pauses for the given
 * milliseconds.
 */
class RestoreAudioDelay : suspend (Long) -> Unit {
    override suspend fun invoke(ms: Long) {
        kotlinx.coroutines.delay(ms)
    }
}
