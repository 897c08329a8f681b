/*
 * Names three actions, by name only: none, mark connected, request recovery.
 */
package cn.telrenix.im.livekit

enum class CallMediaReadinessAction { NONE, MARK_CONNECTED, REQUEST_RECOVERY }
