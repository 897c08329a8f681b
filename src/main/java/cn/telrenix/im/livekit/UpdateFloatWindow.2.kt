package cn.telrenix.im.livekit

internal suspend fun updateFloatWindow(first: Boolean, activity: LiveVideoReceivingActivity) {
    // The first call detaches the track from targetRender before mineRender takes it.
    if (first) {
        activity.mineVideoTrack?.removeRenderer(activity.wkVBinding.targetRender)
    }
    activity.room?.initVideoRenderer(activity.mineRender ?: return)
    activity.mineRender?.clearImage()
    activity.mineVideoTrack?.addRenderer(activity.mineRender!!)
    activity.mineRender?.bringToFront()
}
