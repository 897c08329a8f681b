/*
 * Starts a connection attempt for a call room, using the endpoint currently selected by a shared
 * mutable index, the room token and the manager's connect timeout.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.CreateRoomRes
import io.livekit.android.room.Room
import kotlin.jvm.internal.Ref

internal class RoomEndpointConnector(
    private val endpoints: List<String>,
    private val endpointIndex: Ref.IntRef,
    private val config: CreateRoomRes,
    private val manager: LiveKitManagerV2,
) {
    suspend fun invoke(room: Room) {
        connectCallRoom(
            room,
            endpoints[endpointIndex.element],
            config.token,
            manager.stabilityPolicy.connectTimeoutMs,
        )
    }
}
