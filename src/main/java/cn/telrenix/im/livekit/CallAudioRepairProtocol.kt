package cn.telrenix.im.livekit

object CallAudioRepairProtocol {
    const val TOPIC = "changji.call.audio-repair.v1"
    private const val REQUEST = "repair-microphone:v1"

    /**
     * A new array is built on each access, so callers cannot alter the shared request.
     */
    val requestPayload: ByteArray
        get() = REQUEST.toByteArray(Charsets.UTF_8)

    /**
     * Both the topic and the exact UTF-8 bytes must match.
     */
    fun isRepairRequest(topic: String?, payload: ByteArray): Boolean =
        topic == TOPIC && payload.contentEquals(requestPayload)
}
