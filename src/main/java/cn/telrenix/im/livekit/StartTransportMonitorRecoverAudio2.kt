package cn.telrenix.im.livekit

import io.livekit.android.room.Room

/**
 * Same behaviour as variants 1 and 3: recovery always passes false.
 */
private suspend fun LiveVideoCallingActivity.startTransportMonitorRecoverAudio2(expectedRoom: Room,) = recoverAudioTransport(expectedRoom, false)
