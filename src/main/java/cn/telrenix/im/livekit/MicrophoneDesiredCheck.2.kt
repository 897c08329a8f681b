package cn.telrenix.im.livekit

class MicrophoneDesiredCheck(
    private val activity: LiveVideoReceivingActivity,
) : () -> Boolean {
    /**
     * Reads the flag anew on every call, so later changes are seen.
     */
    override fun invoke(): Boolean = activity.microphoneDesiredEnabled
}
