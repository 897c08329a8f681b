/*
 * Re-checks a peer drop after a delay, passing room and heartbeat state to peerGraceAction and
 * acting on its result.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

/**
 * Waits 30 seconds after a peer disconnect, then clears the disconnect time and
 * ends the call as decided by [peerGraceAction].
 */
suspend fun scheduleDisconnectGraceCheck(
    activity: LiveVideoCallingActivity,
    currentRoom: Room,
    disconnection: Long,
) {
    delay(30_000)

    // Returns without touching state if the call is exiting or either room reference has moved off
    // currentRoom.
    if (
        activity.isExiting ||
        activity.room != currentRoom ||
        LiveKitManagerV2.getInstance().room != currentRoom
    ) {
        return
    }
    // Peers count as present if the room lists any remote participant or the manager's heartbeat
    // is alive.
    var action = peerGraceAction(
        disconnectionAt = disconnection,
        participantDisconnectedAt = activity.participantDisconnectedAt,
        roomConnected = currentRoom.state == Room.State.CONNECTED,
        remoteParticipantsPresent = currentRoom.remoteParticipants.isNotEmpty() ||
                LiveKitManagerV2.getInstance().isPeerHeartbeatAlive(),
    )

    // SUPERSEDED keeps participantDisconnectedAt; every other result resets it to 0.
    if (action != PeerGraceAction.SUPERSEDED) {
        activity.participantDisconnectedAt = 0L
    }
    // Only END_CALL exits the call.
    if (action == PeerGraceAction.END_CALL) {
        activity.exitCalling()
    }
}
