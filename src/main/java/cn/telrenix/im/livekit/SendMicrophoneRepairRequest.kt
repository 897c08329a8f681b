/*
 * Publishes the audio-repair request payload to the room as reliable data on the
 * CallAudioRepairProtocol topic. The caller waits until publishData returns.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun sendMicrophoneRepairRequest(expectedRoom: Room) {
    expectedRoom.localParticipant.publishData(
        data = CallAudioRepairProtocol.requestPayload,
        reliability = DataPublishReliability.RELIABLE,
        topic = CallAudioRepairProtocol.TOPIC,
    )
}
