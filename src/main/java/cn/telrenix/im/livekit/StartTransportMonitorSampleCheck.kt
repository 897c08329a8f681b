package cn.telrenix.im.livekit

import io.livekit.android.room.Room

// True while the activity is active and both it and the manager still hold the monitored room
private fun LiveVideoCallingActivity.startTransportMonitorSampleCheck(
    expectedRoom: Room,
    manager: LiveKitManagerV2
): Boolean = !isExiting && room === expectedRoom && manager.getRoom() === expectedRoom
