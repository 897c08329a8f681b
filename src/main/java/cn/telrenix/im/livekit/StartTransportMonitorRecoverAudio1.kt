package cn.telrenix.im.livekit

import io.livekit.android.room.Room

/**
 * Behaves exactly like variants 2 and 3; the flag is always false.
 */
private suspend fun LiveVideoCallingActivity.startTransportMonitorRecoverAudio1(expectedRoom: Room,) = recoverAudioTransport(expectedRoom, false)
