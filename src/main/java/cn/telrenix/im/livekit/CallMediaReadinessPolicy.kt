/*
 * Decides when a call counts as media-connected, and when to request recovery because remote audio
 * never arrived after the peer connected. Synchronized methods take connection and subscription
 * events and a polled evaluate. Recovery is requested at most maxRecoveryAttempts times per reset,
 * and not while one is pending.
 */
package cn.telrenix.im.livekit

internal class CallMediaReadinessPolicy(
    private var timeoutMs: Long = 8_000L,
    private var maxRecoveryAttempts: Int = 2,
) {
    private var peerConnectedAtMs: Long? = null
    private var remoteAudioReady = false
    private var recoveryAttempts = 0
    private var recoveryPending = false

    @Synchronized
    fun configure(timeoutMs: Long, maxRecoveryAttempts: Int) {
        this.timeoutMs = timeoutMs
        this.maxRecoveryAttempts = maxRecoveryAttempts
        reset()
    }

    @Synchronized
    fun onPeerConnected(nowMs: Long): CallMediaReadinessAction {
        // Keeps the first connect time, so repeated callbacks do not push the timeout back.
        if (peerConnectedAtMs == null) {
            peerConnectedAtMs = nowMs
        }
        return if (remoteAudioReady) CallMediaReadinessAction.MARK_CONNECTED else CallMediaReadinessAction.NONE
    }

    @Synchronized
    fun onRemoteAudioSubscribed(): CallMediaReadinessAction {
        remoteAudioReady = true
        recoveryPending = false
        return CallMediaReadinessAction.MARK_CONNECTED
    }

    @Synchronized
    fun onRemoteAudioUnsubscribed(nowMs: Long): CallMediaReadinessAction {
        if (!remoteAudioReady) return CallMediaReadinessAction.NONE
        remoteAudioReady = false
        recoveryPending = false
        // Losing audio restarts the timeout from now.
        peerConnectedAtMs = nowMs
        return CallMediaReadinessAction.NONE
    }

    @Synchronized
    fun onRoomReplaced() {
        remoteAudioReady = false
        peerConnectedAtMs = null
        recoveryPending = false
    }

    @Synchronized
    fun evaluate(nowMs: Long): CallMediaReadinessAction {
        val connectedAt = peerConnectedAtMs ?: return CallMediaReadinessAction.NONE
        if (remoteAudioReady || recoveryPending || recoveryAttempts >= maxRecoveryAttempts) {
            return CallMediaReadinessAction.NONE
        }
        // Example: connected at 1000 with timeout 8000 gives NONE at 8999 and REQUEST_RECOVERY at
        // 9000.
        if (nowMs - connectedAt < timeoutMs) return CallMediaReadinessAction.NONE
        recoveryAttempts++
        recoveryPending = true
        return CallMediaReadinessAction.REQUEST_RECOVERY
    }

    @Synchronized
    fun reset() {
        peerConnectedAtMs = null
        remoteAudioReady = false
        recoveryAttempts = 0
        recoveryPending = false
    }
}
