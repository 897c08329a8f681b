/*
 * Pairs the microphone's muted flag with whether its track is enabled.
 */
package cn.telrenix.im.livekit

data class ReconnectedMicrophoneState(
    val muted: Boolean,
    val trackEnabled: Boolean,
)
