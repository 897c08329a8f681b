/*
 * Moves the local video track onto the floating mini render, with one variant for the caller
 * screen and one for the receiver screen.
 */
package cn.telrenix.im.livekit

internal fun LiveVideoCallingActivity.updateFloatWindow(first: Boolean) {
    if (first && mineVideoTrack != null) {
        mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
    }
    // Returns early when there is no mini render. On a first call the track is detached from the
    // full-screen target, then attached to the mini render, which is cleared and raised above
    // other views.
    room?.initVideoRenderer(mineRender ?: return)
    mineRender?.clearImage()
    mineVideoTrack?.addRenderer(mineRender!!)
    mineRender?.bringToFront()

}

internal suspend fun updateFloatWindow(first: Boolean, activity: LiveVideoReceivingActivity) {
    if (first) {
        activity.mineVideoTrack?.removeRenderer(activity.wkVBinding.targetRender)
    }
    activity.room?.initVideoRenderer(activity.mineRender ?: return)
    activity.mineRender?.clearImage()
    activity.mineVideoTrack?.addRenderer(activity.mineRender!!)
    activity.mineRender?.bringToFront()
}
