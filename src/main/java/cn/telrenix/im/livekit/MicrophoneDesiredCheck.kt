package cn.telrenix.im.livekit

/**
 * Reads the field at call time, so toggles made after creation are seen.
 */
internal fun LiveVideoCallingActivity.microphoneDesiredCheck(): () -> Boolean = {
    microphoneDesiredEnabled
}
