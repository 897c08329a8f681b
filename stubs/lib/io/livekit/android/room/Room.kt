// Stand-in for the LiveKit SDK's Room (see io/livekit/android/LiveKit.kt). connect reaches the
// room stand-in (stubs.rtc.RtcRooms) at the URL the app gives, whose host must lead to this
// machine (stubs/hosts), with a token the API stand-in issued; from then on the others' joins,
// leaves, tracks, mutes and data arrive as events.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessingController
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.eventFlow
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.FlowObservable
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import stubs.rtc.RtcRooms

class Room internal constructor(
    private val context: Context,
    val options: RoomOptions,
    val audioHandler: AudioSwitchHandler,
) : FlowObservable {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val stateFlow = MutableStateFlow(State.DISCONNECTED)
    var state: State
        get() = stateFlow.value
        private set(value) {
            stateFlow.value = value
        }

    private val eventFlow = eventFlow<RoomEvent>()
    val events = EventListenable(eventFlow)
    /**
     * Whatever this is set to has no effect in this stub, which never reconnects. The state never
     * becomes RECONNECTING, and no Reconnecting or Reconnected event is sent.
     */
    var reconnectionType: ReconnectType? = null
    val audioProcessingController = AudioProcessingController()
    var localParticipant = LocalParticipant(this, "PA_" + UUID.randomUUID())
        private set
    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    private var joined: Pair<String, String>? = null

    /**
     * Only "state" has a flow here; any other name throws IllegalStateException, whereas the SDK
     * exposes flows for many more of its properties.
     */
    override fun flowOf(name: String): StateFlow<*> = if (name == "state") stateFlow else error("no flow $name")

    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        val host = URI(url).host ?: throw IllegalArgumentException("bad url $url")
        // Unlike the SDK, which reaches any server, this stub connects only when the url's host
        // resolves to a loopback address.
        if (!InetAddress.getByName(host).isLoopbackAddress) throw IOException("no room server at $host")
        val grant = RtcRooms.grant(token) ?: throw IOException("401 invalid token")
        state = State.CONNECTING
        joined = grant[0] to grant[1]
        val present = RtcRooms.join(grant[0], grant[1], localParticipant.sid.value) { onServerEvent(it) }
        state = State.CONNECTED
        eventFlow.tryEmit(RoomEvent.Connected(this@Room))
        audioHandler.start()
        for (member in present) {
            val participant = addRemote(member["identity"] as String, member["sid"] as String)
            @Suppress("UNCHECKED_CAST")
            for ((source, track) in member["tracks"] as Map<String, Array<Any>>) {
                publish(participant, Track.Source.valueOf(source), track[0] as String, track[1] as Boolean)
            }
        }
    }

    internal fun send(event: Map<String, Any?>): Boolean {
        val (room, identity) = joined ?: return false
        return state == State.CONNECTED && RtcRooms.send(room, identity, localParticipant.sid.value, event)
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        send(mapOf("type" to "left"))
        leave(DisconnectReason.CLIENT_INITIATED)
    }

    fun release() {
        disconnect()
        audioHandler.stop()
    }

    /**
     * Only marks the renderer initialized; no rendering surface is set up, unlike the SDK, and no
     * frames ever arrive.
     */
    fun initVideoRenderer(renderer: SurfaceViewRenderer) {
        renderer.initialized = true
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        renderer.initialized = true
    }

    /** Stats of the received streams: with no media transport there are none. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, emptyMap()))
    }

    /** Stats of the sent streams: with no media transport there are none. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, emptyMap()))
    }

    private fun leave(reason: DisconnectReason) {
        joined = null
        remotes.clear()
        state = State.DISCONNECTED
        eventFlow.tryEmit(RoomEvent.Disconnected(this, null, reason))
    }

    private fun onServerEvent(event: Map<String, Any?>) {
        val identity = Participant.Identity(event["identity"] as String)
        when (event["type"]) {
            "joined" -> addRemote(identity.value, event["participantSid"] as String)
            "closed" -> leave(DisconnectReason.ROOM_DELETED)
            "left" -> remotes.remove(identity)?.let { eventFlow.tryEmit(RoomEvent.ParticipantDisconnected(this, it)) }
            else -> {
                val participant = remotes[identity] ?: return
                val source = (event["source"] as String?)?.let(Track.Source::valueOf)
                val publication = source?.let(participant::getTrackPublication)
                when (event["type"]) {
                    "published" -> publish(participant, source!!, event["sid"] as String, false)
                    "muted", "unmuted" -> if (publication != null) {
                        publication.muted = event["type"] == "muted"
                        eventFlow.tryEmit(
                            if (publication.muted) RoomEvent.TrackMuted(this, publication, participant)
                            else RoomEvent.TrackUnmuted(this, publication, participant)
                        )
                    }
                    "data" -> eventFlow.tryEmit(RoomEvent.DataReceived(this, event["data"] as ByteArray, participant, event["topic"] as String?))
                }
            }
        }
    }

    private fun addRemote(identity: String, sid: String): RemoteParticipant {
        val participant = RemoteParticipant(sid, identity)
        remotes[participant.identity!!] = participant
        eventFlow.tryEmit(RoomEvent.ParticipantConnected(this, participant))
        return participant
    }

    /** A remote track is subscribed at once, as the app's rooms auto-subscribe. */
    private fun publish(participant: RemoteParticipant, source: Track.Source, sid: String, muted: Boolean) {
        // Only CAMERA gets a video track here; every other source, screen share included, is given
        // a RemoteAudioTrack, whereas the SDK gives screen share a video track.
        val track = if (source == Track.Source.CAMERA) VideoTrack(sid) else RemoteAudioTrack(sid)
        val publication = TrackPublication(sid, track.kind, source, muted, null)
        participant.trackPublications[source] = publication
        eventFlow.tryEmit(RoomEvent.TrackPublished(this, publication, participant))
        publication.track = track
        eventFlow.tryEmit(RoomEvent.TrackSubscribed(this, track, publication, participant))
    }
}

enum class ReconnectType { DEFAULT, FORCE_SOFT_RECONNECT, FORCE_FULL_RECONNECT }
