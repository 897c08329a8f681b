package cn.telrenix.im.livekit

import io.livekit.android.room.Room

// One per stall that startTransportMonitor detects; each recovers expectedRoom without asking the
// peer to repair its microphone (the flag is always false).

private suspend fun LiveVideoCallingActivity.recoverAfterTransportTimeout(expectedRoom: Room) = recoverAudioTransport(expectedRoom, false)

private suspend fun LiveVideoCallingActivity.recoverAfterAudioFlowStall(expectedRoom: Room) = recoverAudioTransport(expectedRoom, false)

private suspend fun LiveVideoCallingActivity.recoverAfterAudioPacketStall(expectedRoom: Room) = recoverAudioTransport(expectedRoom, false)
