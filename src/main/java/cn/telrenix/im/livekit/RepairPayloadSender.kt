/*
 * Publishes the audio repair request payload to the room under the repair protocol topic with
 * reliable delivery, as a suspend function returning nothing.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

class RepairPayloadSender(private val expectedRoom: Room) : suspend () -> Unit {
    override suspend fun invoke() {
        expectedRoom.localParticipant.publishData(
            CallAudioRepairProtocol.requestPayload,
            DataPublishReliability.RELIABLE,
            CallAudioRepairProtocol.TOPIC,
        )
    }
}
