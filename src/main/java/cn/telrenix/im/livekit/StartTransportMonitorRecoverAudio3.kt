package cn.telrenix.im.livekit

import io.livekit.android.room.Room

/**
 * Identical to variants 1 and 2, always recovering expectedRoom with false.
 */
private suspend fun LiveVideoCallingActivity.startTransportMonitorRecoverAudio3(expectedRoom: Room,) = recoverAudioTransport(expectedRoom, false)
