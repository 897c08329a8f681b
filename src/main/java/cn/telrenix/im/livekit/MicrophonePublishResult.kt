/*
 * Three outcomes of publishing the microphone: published, failed, superseded.
 */
package cn.telrenix.im.livekit

enum class MicrophonePublishResult { PUBLISHED, FAILED, SUPERSEDED }
