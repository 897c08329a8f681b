/*
 * Suspending wrapper that runs the activity's audio restore after reconnecting.
 */
package cn.telrenix.im.livekit

internal suspend fun runRestoreAudio(activity: LiveVideoReceivingActivity) {
    activity.restoreAudioAfterReconnect()
}
