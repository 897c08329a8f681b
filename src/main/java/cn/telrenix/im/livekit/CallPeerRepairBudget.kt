/*
 * Grants at most maxRequests repair requests (default two), then refuses for good; the count only
 * grows, under the object's lock.
 */
package cn.telrenix.im.livekit

internal class CallPeerRepairBudget(
    private val maxRequests: Int = 2,
) {
    private var requestCount = 0

    val used: Int
        @Synchronized get() = requestCount

    @Synchronized
    fun tryAcquire(): Boolean =
        if (requestCount < maxRequests) {
            requestCount += 1
            true
        } else {
            false
        }
}
