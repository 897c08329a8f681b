package cn.telrenix.im.livekit

import io.livekit.android.util.TimeoutException
import java.io.IOException
import javax.net.ssl.SSLException
import kotlin.sequences.generateSequence

/**
 * Up to six class names from the cause chain, e.g. "IOException>SSLException".
 */
fun callFailureClasses(error: Throwable): String =
    generateSequence(error) { it.cause }
        .take(6)
        .joinToString(">") { it.javaClass.simpleName }

/**
 * Looks at the error and up to five of its causes: TLS, security and argument errors are
 * never retried; otherwise I/O and timeout errors are.
 */
fun retryableInitialConnection(error: Throwable): Boolean {
    val chain = generateSequence(error) { it.cause }.take(6).toList()
    // Exclusions win: an IOException wrapping an SSLException is not retried.
    if (chain.any { it is SSLException || it is SecurityException || it is IllegalArgumentException }) return false
    return chain.any { it is IOException || it is TimeoutException }
}

/**
 * Exact, case-sensitive match against the disconnect reason.
 */
fun isTerminalCallDisconnect(reason: String): Boolean =
    reason in setOf(
        "PARTICIPANT_REMOVED",
        "ROOM_DELETED",
        "ROOM_CLOSED",
        "USER_REJECTED",
        "USER_UNAVAILABLE",
        "DUPLICATE_IDENTITY"
    )
