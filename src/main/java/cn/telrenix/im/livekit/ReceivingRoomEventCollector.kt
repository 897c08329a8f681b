/*
 * Receives LiveKit room events for one Room and turns each into calls on the receiving activity
 * and the LiveKitManagerV2 singleton. Events are dropped once the activity is exiting or when the
 * activity or the manager now refers to a different Room. Each event type maps to a fixed set of
 * reactions: renderer rebinds for video changes, heartbeat and microphone handling around
 * reconnects, choosing the remote target when callType is 1, tracking remote-audio readiness when
 * callType is 2, and deciding on disconnect whether the call should end. All mutable state lives
 * on the activity and the manager singleton, which this collector reads and writes directly. The
 * only timing it owns is a 30-second grace coroutine that starts after a peer leaves a non-group
 * call.
 */
package cn.telrenix.im.livekit

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.chat.base.utils.WKLogUtils
import com.lorvevan.wukongim.entity.WKChannelType
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ReceivingRoomEventCollector<T>(
    private val activity: LiveVideoReceivingActivity,
    private val currentRoom: Room,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes the flow only emits RoomEvent values; any other value type throws
        // ClassCastException here.
        val event = value as RoomEvent
        // Stale-room guard: once a new Room has replaced currentRoom in either holder, its events
        // are neither logged nor handled.
        if (
            !activity.isExiting &&
            activity.room == currentRoom &&
            LiveKitManagerV2.getInstance().room === currentRoom
        ) {
            WKLogUtils.d("rtcdev ----room.events.collect- name :" + event.javaClass.name)
        } else {
            return
        }
        when (event) {
            is RoomEvent.Connected -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "connect_succeeded",
                    "connected",
                )
                // The heartbeat is started before handleRoomConnected, so it is already running
                // when the activity reacts to the connection.
                LiveKitManagerV2.getInstance().startPeerHeartbeat()
                activity.handleRoomConnected()
            }
            is RoomEvent.Reconnecting -> {
                // The pending flag and the bumped generation stay set until other code clears
                // them; the TrackPublished branch below reads the pending flag to keep a
                // republished local microphone muted.
                activity.microphoneReconnectPending = true
                activity.microphoneReconnectGeneration += 1L
                activity.microphoneReconnectJob?.cancel()
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "connection_state_changed",
                    "reconnecting",
                    "livekit_reconnecting",
                )
                // The heartbeat is only paused here; the Reconnected branch restarts it.
                LiveKitManagerV2.getInstance().pausePeerHeartbeatForReconnect()
                // The audio route and speakerphone choice are recorded while the old transport is
                // still up, before Reconnected calls restoreAudioAfterReconnect.
                activity.callAudioRouter.captureSelection()
                activity.speakerphoneDesiredEnabled = activity.isSpeakerphoneSelected()
            }
            is RoomEvent.Reconnected -> {
                LiveKitManagerV2.getInstance().restartPeerHeartbeatAfterReconnect()
                activity.restoreAudioAfterReconnect()
                // Video recovery is driven through the foreground-recovery path, with onBackground
                // called first and then the foreground restore.
                activity.videoForegroundRecovery.onBackground()
                activity.restoreVideoAfterForeground()
                // When callType is 1, local video is set up again and the stored target
                // participant, if there is one, has its remote video shown again.
                if (activity.callType == 1) {
                    activity.initLocalVideo(false, false)
                    activity.targetParticipant?.let(activity::showRemoteVideo)
                }
            }
            is RoomEvent.TrackMuted -> {
                // Mute, unmute and unpublish events trigger a rebind only for camera tracks; other
                // sources are ignored.
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackUnmuted -> {
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackUnpublished -> {
                if (event.publication.source == Track.Source.CAMERA) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
            }
            is RoomEvent.TrackPublished -> {
                // Unlike the mute cases, any published video track triggers a rebind, not only the
                // camera.
                if (event.publication.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
                // This applies only when the event is the local microphone publication currently
                // registered for MICROPHONE, so an older publication that has been replaced is
                // skipped. It also needs either a reconnect pending or the user wanting the
                // microphone off.
                if (
                    event.participant === currentRoom.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE &&
                    currentRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) ===
                    event.publication &&
                    (activity.microphoneReconnectPending || !activity.microphoneDesiredEnabled)
                ) {
                    // The block passed to enforceMute disables the newly published track itself,
                    // and audio is then restored through the usual post-reconnect path.
                    LiveKitManagerV2.getInstance().microphoneIntent.enforceMute(true) {
                        event.publication.track?.enabled = false
                    }
                    activity.restoreAudioAfterReconnect()
                }
                // When callType is 1, any publisher that is not the local participant becomes the
                // target. If localParticipant is null, every publisher counts as remote. Example:
                // with localSid "L", a publish from "R" updates the target, while one from "L" is
                // skipped.
                if (activity.callType == 1) {
                    val publishedSid = event.participant.sid
                    val localSid = activity.localParticipant?.sid
                    if (localSid == null || publishedSid != localSid) {
                        activity.targetParticipant = event.participant
                        activity.showRemoteVideo(event.participant)
                    }
                }
                activity.syncActionStatus()
            }
            is RoomEvent.TrackSubscribed -> {
                if (event.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
                if (activity.callType == 1) {
                    val subscribedSid = event.participant.sid
                    val localSid = activity.localParticipant?.sid
                    if (localSid == null || subscribedSid != localSid) {
                        activity.targetParticipant = event.participant
                        activity.showRemoteVideo(event.participant, event.track as? VideoTrack)
                    }
                }
                // When callType is not 2, any subscribed track marks peer media as connected. When
                // callType is 2, only an AudioTrack does. Example: a VideoTrack arriving with
                // callType 2 skips this block, while the same track with callType 1 calls
                // handlePeerMediaConnected.
                if (activity.callType != 2 || event.track is AudioTrack) {
                    if (activity.callType == 2) {
                        activity.mediaReadinessPolicy.onRemoteAudioSubscribed()
                        // Remote audio has arrived, so the pending readiness job is cancelled.
                        activity.mediaReadinessJob?.cancel()
                        RtcDiagnostics.report(
                            activity.applicationContext,
                            LiveKitManagerV2.getInstance().roomName,
                            "remote_audio_subscribed",
                            "connected",
                        )
                    }
                    activity.handlePeerMediaConnected()
                }
                activity.syncActionStatus()
            }
            is RoomEvent.TrackUnsubscribed -> {
                if (event.track is VideoTrack) {
                    activity.rebindForegroundVideoRenderers(currentRoom)
                }
                if (activity.callType == 2 && event.track is AudioTrack) {
                    // elapsedRealtime is monotonic, so the loss timestamp is unaffected by
                    // wall-clock changes.
                    activity.mediaReadinessPolicy.onRemoteAudioUnsubscribed(SystemClock.elapsedRealtime())
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        LiveKitManagerV2.getInstance().roomName,
                        "remote_audio_unsubscribed",
                        "reconnecting",
                        "track_lost",
                    )
                    // After a remote audio track is lost, waiting for remote audio starts again
                    // against this specific room.
                    activity.waitForRemoteAudio(currentRoom)
                }
            }
            is RoomEvent.DataReceived -> {
                // Data messages are handed to the activity along with the room, without any check
                // here on sender or payload.
                activity.handlePeerMicrophoneRepairRequest(currentRoom, event)
            }
            is RoomEvent.TrackSubscriptionFailed -> {
                // Subscription failures matter only when callType is 2, and only the exception's
                // simple class name is reported.
                if (activity.callType == 2) {
                    val errorClass = event.exception.javaClass.simpleName
                    RtcDiagnostics.report(
                        activity.applicationContext,
                        LiveKitManagerV2.getInstance().roomName,
                        "remote_audio_subscription_failed",
                        "reconnecting",
                        errorClass,
                    )
                    activity.waitForRemoteAudio(currentRoom)
                }
            }
            is RoomEvent.ParticipantConnected -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "peer_connected",
                    "connected",
                )
                // Setting participantDisconnectedAt back to 0 marks the peer as present again. A
                // grace coroutine already running passes its own captured timestamp to
                // peerGraceAction alongside this current value.
                activity.hasRemoteParticipantJoined = true
                activity.targetParticipant = event.participant
                activity.participantDisconnectedAt = 0L
                // Non-group calls with callType 2 start waiting for remote audio, while callType 1
                // shows the joiner's video; group calls with callType 2 do neither.
                if (activity.callType == 2 && activity.channelType != WKChannelType.GROUP) {
                    activity.waitForRemoteAudio()
                } else if (activity.callType == 1) {
                    activity.showRemoteVideo(event.participant)
                }
                activity.syncActionStatus()
                activity.updateGroupParticipantStatus()
            }
            is RoomEvent.Disconnected -> {
                val reason = event.reason.name
                // When the event carries no error, "none" is reported.
                val errorClasses = event.error?.let(::callFailureClasses) ?: "none"
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "room_disconnected",
                    "disconnected",
                    reason,
                    "errors=$errorClasses;initial=${activity.initialConnection.active}",
                )
                // A terminal reason ends the call at once. Any other reason ends it only when the
                // initial connection is not active and the recovery budget is not active;
                // otherwise this branch leaves the call running.
                if (
                    !activity.isExiting &&
                    isTerminalCallDisconnect(event.reason.name)
                ) {
                    activity.exitReason = "remote_terminal"
                    activity.exitCalling()
                } else if (
                    !activity.isExiting &&
                    !activity.initialConnection.active &&
                    !LiveKitManagerV2.getInstance().recoveryBudget.isActive()
                ) {
                    activity.exitReason = "transport_disconnected"
                    activity.exitCalling()
                }
            }
            is RoomEvent.ParticipantDisconnected -> {
                RtcDiagnostics.report(
                    activity.applicationContext,
                    LiveKitManagerV2.getInstance().roomName,
                    "peer_disconnected",
                    "reconnecting",
                    "remote_participant_left",
                )
                // Group calls only refresh participant status and never start the grace timer.
                if (activity.channelType == WKChannelType.GROUP) {
                    activity.updateGroupParticipantStatus()
                } else if (activity.participantDisconnectedAt == 0L) {
                    activity.participantDisconnectedAt = SystemClock.elapsedRealtime()
                    // The captured timestamp identifies this timer, so peerGraceAction can compare
                    // it with whatever the marker holds 30 seconds later.
                    val disconnection = activity.participantDisconnectedAt
                    // Give the peer a grace period to come back before deciding whether to end the call.
                    activity.lifecycleScope.launch {
                        delay(30_000L)
                        // If the call has exited or moved to another Room during the delay, this
                        // timer does nothing.
                        if (
                            activity.isExiting ||
                            activity.room != currentRoom ||
                            LiveKitManagerV2.getInstance().room !== currentRoom
                        ) {
                            return@launch
                        }
                        // The peer counts as present if the room still lists remote participants
                        // or the manager still sees a live heartbeat.
                        val action = peerGraceAction(
                            disconnection,
                            activity.participantDisconnectedAt,
                            currentRoom.state == Room.State.CONNECTED,
                            currentRoom.remoteParticipants.isNotEmpty() ||
                                LiveKitManagerV2.getInstance().isPeerHeartbeatAlive,
                        )
                        // SUPERSEDED leaves the marker unchanged; any other action clears it, so
                        // the next departure starts a fresh timer.
                        if (action != PeerGraceAction.SUPERSEDED) {
                            activity.participantDisconnectedAt = 0L
                        }
                        // Only END_CALL exits. Unlike the Disconnected branch, no exitReason is
                        // set before calling exitCalling.
                        if (action == PeerGraceAction.END_CALL) {
                            activity.exitCalling()
                        }
                    }
                }
            }
            else -> activity.syncActionStatus()
        }
    }

}
