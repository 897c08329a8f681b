package cn.telrenix.im.livekit

/**
 * Restarts the camera once the screen returns from the background (or first shows, when it starts
 * behind), if video is wanted and the call is ready for it.
 */
class CallVideoForegroundRecovery(initiallyBackgrounded: Boolean) {
    private var backgrounded = initiallyBackgrounded

    fun onBackground() {
        backgrounded = true
    }

    fun recover(
        wantVideo: Boolean,
        readyToApply: () -> Boolean,
        restartCapture: () -> Unit,
        onReturningToLive: () -> Unit,
    ) {
        if (!backgrounded || !wantVideo || !readyToApply()) return
        backgrounded = false
        restartCapture()
        onReturningToLive()
    }
}
