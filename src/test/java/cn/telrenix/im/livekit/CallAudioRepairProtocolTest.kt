/*
 * Unit tests of CallAudioRepairProtocol's repair request, which must match topic and payload byte
 * for byte. They also test awaitPeerAudioReadiness, which polls through injected shouldContinue,
 * isReady and wait functions, so no real time passes.
 */
package cn.telrenix.im.livekit

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallAudioRepairProtocolTest {
    @Test
    fun repairRequestNeedsTheTopicAndTheExactPayload() {
        val payload = CallAudioRepairProtocol.requestPayload
        assertArrayEquals("repair-microphone:v1".toByteArray(), payload)
        payload[0] = 'x'.code.toByte()
        // A change made to one returned array must not reach the next read of requestPayload.
        assertArrayEquals("repair-microphone:v1".toByteArray(), CallAudioRepairProtocol.requestPayload)
        val topic = CallAudioRepairProtocol.TOPIC
        assertTrue(CallAudioRepairProtocol.isRepairRequest(topic, "repair-microphone:v1".toByteArray()))
        // A new version, a trailing space and an empty payload are all rejected.
        for (bad in listOf("repair-microphone:v2", "repair-microphone:v1 ", "")) {
            assertFalse(bad, CallAudioRepairProtocol.isRepairRequest(topic, bad.toByteArray()))
        }
        assertFalse(CallAudioRepairProtocol.isRepairRequest(null, CallAudioRepairProtocol.requestPayload))
        assertFalse(CallAudioRepairProtocol.isRepairRequest("changji.call.audio-repair.v2", CallAudioRepairProtocol.requestPayload))
    }

    @Test
    fun peerAudioReadinessPollsEvery100msWithoutWaitingAfterTheLastAttempt() = runBlocking {
        val waits = mutableListOf<Long>()
        var checks = 0
        // Ready on the third check: two 100 ms waits, and none after success.
        assertTrue(awaitPeerAudioReadiness(shouldContinue = { true }, isReady = { ++checks == 3 }, wait = { waits += it }))
        assertEquals(listOf(100L, 100L), waits)

        waits.clear(); checks = 0
        assertFalse(awaitPeerAudioReadiness(shouldContinue = { true }, isReady = { checks++; false }, wait = { waits += it }))
        // With the defaults: 16 checks and 15 waits, with no wait after the last check.
        assertEquals(16, checks)
        assertEquals(List(15) { 100L }, waits)

        waits.clear(); checks = 0
        var asked = 0
        // Four attempts, but shouldContinue turns false on its third call: two checks and two
        // waits.
        assertFalse(awaitPeerAudioReadiness(4, { ++asked <= 2 }, { checks++; false }, { waits += it }))
        assertEquals(2, checks)
        assertEquals(2, waits.size)

        // With no attempts the result is false even though isReady would succeed, and no wait is
        // added.
        assertFalse(awaitPeerAudioReadiness(0, { true }, { true }, { waits += it }))
        assertFalse(awaitPeerAudioReadiness(-1, { true }, { true }, { waits += it }))
        assertEquals(2, waits.size)
    }
}
