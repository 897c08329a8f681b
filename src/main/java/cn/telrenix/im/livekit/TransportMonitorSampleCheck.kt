/*
 * Builds a check that stays true while the activity isn't exiting and both it and the manager
 * still hold this room.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room

private fun transportMonitorSampleCheck(
    activity: LiveVideoReceivingActivity,
    room: Room,
    manager: LiveKitManagerV2,
): () -> Boolean = {
    !activity.isExiting && activity.room === room && manager.room === room
}
