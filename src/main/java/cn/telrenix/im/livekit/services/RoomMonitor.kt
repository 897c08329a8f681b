package cn.telrenix.im.livekit.services

import cn.telrenix.im.livekit.LiveKitManagerV2
import com.lorvevan.wukongim.entity.WKChannelType
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the call's room while the service keeps it alive: when every peer of a one-to-one call
 * has left and none is back within PARTICIPANT_DISCONNECT_GRACE_MS, or the room disconnects, the
 * call ends.
 */
internal suspend fun Room.monitorRoomLoop(service: LiveKitForegroundService, manager: LiveKitManagerV2) {
    coroutineScope {
    val room = this@monitorRoomLoop
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                service.participantGraceJob?.cancel()
                service.participantGraceJob = null
            }
            is RoomEvent.ParticipantDisconnected -> if (manager.channelType != WKChannelType.GROUP && room.remoteParticipants.isEmpty()) {
                service.participantGraceJob?.cancel()
                service.participantGraceJob = launch {
                    delay(LiveKitForegroundService.PARTICIPANT_DISCONNECT_GRACE_MS)
                    if (manager.room === room && room.remoteParticipants.isEmpty()) {
                        manager.exitCallingIfCurrent(service.applicationContext, this@monitorRoomLoop)
                    }
                }
            }
            is RoomEvent.Disconnected -> if (manager.isMinimized) manager.exitCallingIfCurrent(service.applicationContext, room)
            else -> {}
        }
    }
}
}
