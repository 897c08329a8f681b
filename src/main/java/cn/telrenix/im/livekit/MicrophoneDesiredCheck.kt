/*
 * Exposes an activity's microphoneDesiredEnabled flag as a () -> Boolean check, as a function or a
 * class, reading the flag at call time.
 */
package cn.telrenix.im.livekit

internal fun LiveVideoCallingActivity.microphoneDesiredCheck(): () -> Boolean = {
    microphoneDesiredEnabled
}

class MicrophoneDesiredCheck(
    private val activity: LiveVideoReceivingActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.microphoneDesiredEnabled
}
