/*
 * Lists the five outcomes a microphone restore after reconnect can report.
 */
package cn.telrenix.im.livekit

enum class MicrophoneReconnectResult {
    READY,
    MUTED,
    MISSING,
    FAILED,
    SUPERSEDED,
}
