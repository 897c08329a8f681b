package cn.telrenix.im.livekit

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs send within timeoutMs; true when it finished in time and did not report a failed Result.
 */
internal suspend fun sendPeerRepairBestEffort(timeoutMs: Long, send: suspend () -> Any?): Boolean {
    val result = withTimeoutOrNull(timeoutMs) { send() ?: Unit } ?: return false
    return (result as? Result<*>)?.isSuccess ?: true
}
