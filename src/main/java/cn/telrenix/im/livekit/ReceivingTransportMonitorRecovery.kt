/*
 * Three private wrappers hand a transport timeout, an audio flow stall or an audio packet stall of
 * the receiving screen's room to recoverAudioTransport, each passing false.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

private suspend fun recoverAfterTransportTimeout(activity: LiveVideoReceivingActivity, room: Room) {
    activity.recoverAudioTransport(room, false)
}

private suspend fun recoverAfterAudioFlowStall(activity: LiveVideoReceivingActivity, room: Room) {
    activity.recoverAudioTransport(room, false)
}

private suspend fun recoverAfterAudioPacketStall(activity: LiveVideoReceivingActivity, room: Room) {
    activity.recoverAudioTransport(room, false)
}
