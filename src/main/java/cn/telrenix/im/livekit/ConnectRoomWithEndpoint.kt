/*
 * Joins the room at the endpoint the shared index currently selects, so callers pick the server by
 * moving that index first.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.AcceptRes

import io.livekit.android.room.Room

import kotlin.jvm.internal.Ref

internal suspend fun connectRoomWithEndpoint(
    room: Room,
    endpoints: List<String>,
    endpointIndex: Ref.IntRef,
    config: AcceptRes,
    manager: LiveKitManagerV2
) {
    val url = endpoints[endpointIndex.element]
    connectCallRoom(room, url, config.token, manager.stabilityPolicy.connectTimeoutMs)
}
