package cn.telrenix.im.livekit

/**
 * Bounds the media recoveries of one call: one recovery runs at a time (begin/finish), and all of
 * them together make at most maxAttempts rejoin attempts.
 */
class CallRecoveryBudget(private val maxAttempts: Int) {
    var used = 0
        private set
    var isActive = false
        private set

    @Synchronized
    fun begin(): Boolean {
        if (isActive) return false
        isActive = true
        return true
    }

    @Synchronized
    fun nextAttempt(): Boolean {
        if (!isActive || used >= maxAttempts) return false
        used++
        return true
    }

    @Synchronized
    fun finish() {
        isActive = false
    }
}
