/*
 * Three quality levels: normal, first poor interval, and consecutive poor intervals.
 */
package cn.telrenix.im.livekit

enum class AudioQualityState { NORMAL, DEGRADED, SUSTAINED }
