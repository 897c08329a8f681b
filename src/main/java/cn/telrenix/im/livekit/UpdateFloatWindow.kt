package cn.telrenix.im.livekit

internal fun LiveVideoCallingActivity.updateFloatWindow(first: Boolean) {
    // On the first call, detach from the large view first.
    if (first && mineVideoTrack != null) {
        mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
    }
    room?.initVideoRenderer(mineRender ?: return)
    mineRender?.clearImage()
    mineVideoTrack?.addRenderer(mineRender!!)
    mineRender?.bringToFront()

}
