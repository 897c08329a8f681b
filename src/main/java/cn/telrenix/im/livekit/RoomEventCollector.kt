/*
 * Reacts to each LiveKit room event for one specific Room, updating the calling activity and the
 * shared LiveKitManagerV2 singleton and reporting diagnostics. Every event first passes a
 * staleness check, so a collector whose Room has been replaced goes silent. Reconnecting and
 * Reconnected bracket a heartbeat pause and restart and the restoring of audio and video. Track
 * events rebind renderers and, depending on the call type, mark remote media as ready or wait for
 * remote audio again. Participant and Disconnected events decide whether the activity keeps
 * waiting or exits the call.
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
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Tied to one Room instance; currentRoom is compared by reference, so a new Room object for the
 * same call name gets its own collector rather than reusing this one.
 */
internal class RoomEventCollector(
    private val activity: LiveVideoCallingActivity,
    private val currentRoom: Room,
) : FlowCollector<RoomEvent> {
    /**
     * Every branch below runs on the collecting coroutine, so activity fields are read and written
     * in event order for this room.
     */
    override suspend fun emit(value: RoomEvent) {
        // Ignore events from a room that is no longer the active call.
        if (activity.isExiting ||
            activity.room !== currentRoom ||
            LiveKitManagerV2.getInstance().room !== currentRoom
        ) {
            return
        }
        val event = value
        // Logs the concrete event class before dispatch, including for events that reach only the
        // else branch.
        WKLogUtils.d("calltrace ----room.events.collect- name: ${event.javaClass.name}")
        when (event) {
                        is RoomEvent.Connected -> {
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "connect_succeeded",
                                "connected",
                            )
                            // Diagnostics are reported before the activity handles the connection,
                            // so the report is recorded even if that handling throws.
                            activity.handleRoomConnected()
                        }

                        is RoomEvent.Reconnecting -> {
                            // Marks the microphone as awaiting a reconnect, bumps the generation
                            // by one (for example 3 becomes 4) and cancels any earlier microphone
                            // reconnect job so it does not keep running into the new connection.
                            activity.microphoneReconnectPending = true
                            val generation = activity.microphoneReconnectGeneration + 1
                            activity.microphoneReconnectGeneration = generation
                            activity.microphoneReconnectJob?.cancel()
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "connection_state_changed",
                                "reconnecting",
                                "livekit_reconnecting",
                            )
                            // Paired with restartPeerHeartbeatAfterReconnect in the Reconnected
                            // branch, so the peer heartbeat is suspended only while LiveKit is
                            // reconnecting.
                            LiveKitManagerV2.getInstance().pausePeerHeartbeatForReconnect()
                            // Records the audio route and whether speakerphone is selected at the
                            // moment the link drops, so these values reflect the state just before
                            // the reconnect.
                            activity.callAudioRouter.captureSelection()
                            activity.speakerphoneDesiredEnabled = activity.isSpeakerphoneSelected()
                        }

                        is RoomEvent.Reconnected -> {
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "connection_state_changed",
                                "connected",
                                "livekit_reconnected",
                            )
                            // Restores the heartbeat first, then audio, then runs the background
                            // and foreground video steps in that order, so video recovery goes
                            // through the same path as returning to the foreground.
                            LiveKitManagerV2.getInstance().restartPeerHeartbeatAfterReconnect()
                            activity.restoreAudioAfterReconnect()
                            activity.videoForegroundRecovery.onBackground()
                            activity.restoreVideoAfterForeground()

                            // For call type 1 the local camera track is bound again, and remote
                            // video is shown only if a target participant is already known.
                            if (activity.callType == 1) {
                                activity.bindPublishedLocalVideoTrack()
                                activity.targetParticipant?.let { activity.showRemoteVideo(it) }
                            }
                        }

                        is RoomEvent.TrackMuted -> {
                            // Only camera tracks trigger a rebind here; a mute on any other source
                            // leaves the renderers unchanged.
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
                            // Any published video track triggers a rebind, not only camera tracks.
                            if (event.publication.track is VideoTrack) {
                                activity.rebindForegroundVideoRenderers(currentRoom)
                            }
                            // A freshly published local microphone must stay muted while a reconnect is pending
                            // or the user has muted it.
                            if (event.participant === currentRoom.localParticipant &&
                                event.publication.source == Track.Source.MICROPHONE &&
                                currentRoom.localParticipant
                                    .getTrackPublication(Track.Source.MICROPHONE) === event.publication &&
                                (
                                    activity.microphoneReconnectPending ||
                                        !activity.microphoneDesiredEnabled
                                    )
                            ) {
                                // The reason string is built lazily and carries the publication
                                // sid, and restoreAudioAfterReconnect runs right after, even when
                                // no reconnect is pending.
                                LiveKitManagerV2.getInstance().microphoneIntent.enforceMute(true) {
                                    "track_published:${event.publication.sid}"
                                }
                                activity.restoreAudioAfterReconnect()
                            }

                            // A publisher counts as local only when the activity's local sid is
                            // known and equal; if localSid is null, every publisher, including
                            // this device, takes the remote branch.
                            val sid = event.participant.sid
                            val localSid = activity.localParticipant?.sid
                            if (localSid != null && sid == localSid) {
                                if (activity.callType == 1) {
                                    activity.bindPublishedLocalVideoTrack()
                                }
                            } else {
                                // A remote publish marks the peer as joined and makes it the
                                // target even for non-camera tracks; only a camera track in call
                                // type 1 shows video and starts the keep-alive service.
                                activity.hasRemoteParticipantJoined = true
                                activity.targetParticipant = event.participant
                                if (activity.callType == 1 &&
                                    event.publication.source == Track.Source.CAMERA
                                ) {
                                    activity.showRemoteVideo(event.participant)
                                    LiveKitManagerV2.getInstance()
                                        .startKeepLiveService(activity.applicationContext)
                                }
                            }
                            // Runs after every publish, whether local or remote.
                            activity.syncActionStatus()
                        }

                        is RoomEvent.TrackSubscribed -> {
                            // Subscribing to any video track triggers a rebind before the
                            // call-type checks below.
                            if (event.track is VideoTrack) {
                                activity.rebindForegroundVideoRenderers(currentRoom)
                            }
                            if (activity.callType == 1 && event.track is VideoTrack) {
                                val sid = event.participant.sid
                                val localSid = activity.localParticipant?.sid
                                // As with publishes, a null local sid makes every video subscriber
                                // count as remote.
                                if (localSid == null || sid != localSid) {
                                    activity.targetParticipant = event.participant
                                    activity.showRemoteVideo(
                                        event.participant,
                                        event.track as? VideoTrack,
                                    )
                                }
                            }
                            // In call type 2 only an audio subscription counts as peer media; in
                            // any other type every subscribed track does. For example, type 2 with
                            // a video track skips this block, while type 1 with an audio track
                            // calls handlePeerMediaConnected.
                            if (activity.callType != 2 || event.track is AudioTrack) {
                                if (activity.callType == 2) {
                                    // Tells the readiness policy that remote audio has arrived and
                                    // cancels any pending readiness wait before reporting it.
                                    activity.mediaReadinessPolicy.onRemoteAudioSubscribed()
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
                            // Losing remote audio in call type 2 stamps the loss time with the
                            // monotonic clock and starts waiting for remote audio again on this
                            // room.
                            if (activity.callType == 2 && event.track is AudioTrack) {
                                activity.mediaReadinessPolicy.onRemoteAudioUnsubscribed(
                                    SystemClock.elapsedRealtime(),
                                )
                                RtcDiagnostics.report(
                                    activity.applicationContext,
                                    LiveKitManagerV2.getInstance().roomName,
                                    "remote_audio_unsubscribed",
                                    "reconnecting",
                                    "track_lost",
                                )
                                activity.waitForRemoteAudio(currentRoom)
                            }
                        }

                        is RoomEvent.DataReceived -> {
                            // Data packets are handed to the activity together with this room, so
                            // any microphone repair it does applies to this room.
                            activity.handlePeerMicrophoneRepairRequest(currentRoom, event)
                        }

                        is RoomEvent.TrackSubscriptionFailed -> {
                            // Subscription failures are reported only in call type 2, logging the
                            // exception's simple class name as the detail.
                            if (activity.callType == 2) {
                                RtcDiagnostics.report(
                                    activity.applicationContext,
                                    LiveKitManagerV2.getInstance().roomName,
                                    "remote_audio_subscription_failed",
                                    "reconnecting",
                                    event.exception.javaClass.simpleName,
                                )
                                activity.waitForRemoteAudio(currentRoom)
                            }
                        }

                        is RoomEvent.ParticipantConnected -> {
                            // Clearing participantDisconnectedAt to 0 allows the next disconnect
                            // to start a new return watch.
                            activity.hasRemoteParticipantJoined = true
                            LiveKitManagerV2.getInstance().setPeerAccepted(true)
                            activity.participantDisconnectedAt = 0L
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "peer_connected",
                                "connected",
                            )
                            // Group calls only refresh participant status; one-to-one calls of
                            // type 2 wait for remote audio, and other one-to-one calls count the
                            // peer's media as connected at once.
                            if (activity.channelType == WKChannelType.GROUP) {
                                activity.updateGroupParticipantStatus()
                            } else if (activity.callType == 2) {
                                activity.waitForRemoteAudio()
                            } else {
                                activity.handlePeerMediaConnected()
                            }
                            // Remote video is shown for every call type except 2, including group
                            // calls.
                            if (activity.callType != 2) {
                                activity.showRemoteVideo(event.participant)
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
                            // A value of 0 means no return watch is running, so repeated
                            // disconnects before a reconnect start only one watcher.
                            if (activity.channelType == WKChannelType.GROUP) {
                                activity.updateGroupParticipantStatus()
                            } else if (activity.participantDisconnectedAt == 0L) {
                                activity.participantDisconnectedAt = SystemClock.elapsedRealtime()
                                // The start time is copied into a local value so the coroutine
                                // keeps the timestamp of this disconnect even if the field changes
                                // later.
                                val disconnectedAt = activity.participantDisconnectedAt
                                // Launched in the activity's lifecycle scope, so the watch is
                                // cancelled when the activity is destroyed.
                                activity.lifecycleScope.launch {
                                    awaitParticipantReturn(activity, currentRoom, disconnectedAt)
                                }
                            }
                        }

                        is RoomEvent.Disconnected -> {
                            // The detail string lists the error classes, or "none" when there is
                            // no error, plus whether the initial connection attempt is still
                            // active.
                            RtcDiagnostics.report(
                                activity.applicationContext,
                                LiveKitManagerV2.getInstance().roomName,
                                "room_disconnected",
                                "disconnected",
                                event.reason.name,
                                "errors=${event.error?.let { callFailureClasses(it) } ?: "none"};initial=${activity.initialConnection.active}",
                            )
                            // A terminal reason always exits the call; any other reason exits only
                            // when neither the initial connection attempt nor the recovery budget
                            // is active, otherwise the call is left for those to handle.
                            if (!activity.isExiting) {
                                if (isTerminalCallDisconnect(event.reason.name)) {
                                    activity.exitReason = "remote_terminal"
                                    activity.exitCalling()
                                } else if (!activity.initialConnection.active &&
                                    !LiveKitManagerV2.getInstance().recoveryBudget.isActive
                                ) {
                                    activity.exitReason = "transport_disconnected"
                                    activity.exitCalling()
                                }
                            }
                        }

                        else -> {
                            // Events without a dedicated branch still refresh the action status.
                            activity.syncActionStatus()
                        }
                    }
    }
}
