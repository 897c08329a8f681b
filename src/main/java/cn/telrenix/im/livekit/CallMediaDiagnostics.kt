/*
 * Samples WebRTC stats for the current call room each time sample is called. Each call turns
 * inbound audio stats into a packet sample, refreshes audioFlows and reports diagnostics events.
 * The subscriber report is collected first and the publisher report second, each limited to one
 * second. isCurrent is checked after each wait, so a call that was replaced in the meantime gets
 * null. A one-time event marks the first inbound audio packets. A fuller transport summary is
 * reported at most once per ten seconds, timed by lastSummaryAt.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.media.AudioManager
import android.os.Build
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.withTimeoutOrNull

internal class CallMediaDiagnostics {
    /**
     * Reset to an empty sample at the start of every sample call, so readers see empty flows if
     * that call returns early.
     */
    var audioFlows = CallAudioFlowSamples()
        private set
    /**
     * Time of the last full summary, on the caller's nowMs clock; starting at 0 means the first
     * summary waits until nowMs reaches 10000.
     */
    private var lastSummaryAt = 0L
    /**
     * Latches on the first nonzero packet count, so remote_audio_packets_received is reported once
     * per instance.
     */
    private var firstAudioPacketReported = false

    suspend fun sample(
        context: Context,
        roomName: String,
        room: Room,
        nowMs: Long,
        isCurrent: () -> Boolean,
    ): CallAudioPacketSample? {
        audioFlows = CallAudioFlowSamples()
        // A timeout gives a null report; the call still continues, but the stats are empty and the
        // packet sample is null.
        val report = withTimeoutOrNull(1_000L) { room.collectReport() }
        // The call may have been replaced while stats were being collected.
        if (!isCurrent()) return null
        // Keeps inbound RTP entries marked as audio by either kind or mediaType; e.g. rows with
        // packetsReceived 120 and 30 give packetTotal 150, and a row without a numeric value adds
        // 0.
        val audioStats =
            report
                ?.statsMap
                ?.values
                ?.filter { stats ->
                    stats.type == "inbound-rtp" &&
                        (stats.members["kind"] == "audio" || stats.members["mediaType"] == "audio")
                }
                .orEmpty()
        val packetTotal = audioStats.sumOf { (it.members["packetsReceived"] as? Number)?.toLong() ?: 0L }
        // singleOrNull gives null for zero or several remote participants, so only one-to-one
        // rooms can produce a packet sample.
        val remotePublication = room.remoteParticipants.values.singleOrNull()
            ?.getTrackPublication(Track.Source.MICROPHONE)
        val packetSample =
            if (
                report != null &&
                room.state == Room.State.CONNECTED &&
                remotePublication?.subscribed == true &&
                remotePublication.muted.not() &&
                remotePublication.track is RemoteAudioTrack
            ) {
                // The key joins the publication sid with the sorted stats ids, so map order does
                // not change it, but a change in the set of inbound streams does.
                CallAudioPacketSample.fromStats(
                    streamKey = remotePublication.sid + ":" + audioStats.map { it.id }.sorted().joinToString(","),
                    timestampUs = report.timestampUs,
                    rows = audioStats.map { it.members },
                )
            } else {
                null
            }
        if (packetTotal > 0L && !firstAudioPacketReported) {
            firstAudioPacketReported = true
            RtcDiagnostics.report(
                context,
                roomName,
                "remote_audio_packets_received",
                room.state.name.lowercase(),
                "",
                detail = "packets=$packetTotal",
            )
        }
        val publisherReport = withTimeoutOrNull(1_000L) { room.collectPublisherReport() }
        if (!isCurrent()) return null
        val localMicrophone = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
        // Only a connected, unmuted, enabled local microphone with a track supplies a track id; a
        // failure reading the native id yields null instead of throwing.
        val localTrackId = if (
            room.state == Room.State.CONNECTED &&
            localMicrophone?.muted == false &&
            localMicrophone.track != null &&
            room.localParticipant.isMicrophoneEnabled()
        ) {
            runCatching { localMicrophone.track?.rtcTrack?.id() }.getOrNull()
        } else {
            null
        }
        audioFlows =
            CallAudioFlowSamples.fromStats(
                publisher = publisherReport,
                subscriber = report,
                microphoneTrackId = localTrackId,
                remoteAudioActive = room.state == Room.State.CONNECTED &&
                    remotePublication?.subscribed == true &&
                    remotePublication.muted.not() &&
                    remotePublication.track is RemoteAudioTrack,
            )
        // A full transport summary is only reported every ten seconds.
        if (nowMs - lastSummaryAt < 10_000L) {
            // Inside the ten-second window only the packet sample is returned, and the remote
            // publication state is checked again at return time.
            return packetSample.takeIf {
                room.state == Room.State.CONNECTED && remotePublication?.subscribed == true &&
                    !remotePublication.muted && remotePublication.track is RemoteAudioTrack
            }
        }
        lastSummaryAt = nowMs
        val lost = audioStats.sumOf { (it.members["packetsLost"] as? Number)?.toLong() ?: 0L }
        // Follows the transport's selectedCandidatePairId to the pair's localCandidateId and then
        // to the local candidate; any missing link leaves protocol and candidate type as empty
        // strings.
        val selectedPair =
            report
                ?.statsMap
                ?.values
                ?.firstNotNullOfOrNull { stats ->
                    if (stats.type == "transport") stats.members["selectedCandidatePairId"] as? String else null
                }
        val localCandidateId =
            report
                ?.statsMap
                ?.get(selectedPair)
                ?.members
                ?.get("localCandidateId") as? String
        val localCandidate = report?.statsMap?.get(localCandidateId)
        // Values are cut to 16 characters to bound the length of the detail string.
        val protocol = localCandidate?.members?.get("protocol")?.toString().orEmpty().take(16)
        val candidateType = localCandidate?.members?.get("candidateType")?.toString().orEmpty().take(16)
        // Publisher stats are filtered by audio kind only, then split by type into outbound-rtp
        // and media-source rows.
        val publisherAudioStats =
            publisherReport
                ?.statsMap
                ?.values
                ?.filter { stats -> stats.members["kind"] == "audio" || stats.members["mediaType"] == "audio" }
                .orEmpty()
        val flowDetail =
            CallAudioStatsSummary.describe(
                inbound = audioStats.map { it.members },
                outbound = publisherAudioStats.filter { it.type == "outbound-rtp" }.map { it.members },
                sources = publisherAudioStats.filter { it.type == "media-source" }.map { it.members },
            )
        // Missing capture or playout samples are written as unavailable rather than left out.
        val audioLevelDetail = "tx_capture_s=${audioFlows.capture?.value ?: "unavailable"};" +
            "playout_s=${audioFlows.playout?.value ?: "unavailable"}"
        RtcDiagnostics.report(
            context,
            roomName,
            "audio_transport_sample",
            room.state.name.lowercase(),
            "",
            detail = "packets=$packetTotal;lost=$lost;protocol=$protocol;candidate=$candidateType;" +
                "$flowDetail;$audioLevelDetail;${deviceState(context, room)}",
        )
        return packetSample.takeIf { room.state == Room.State.CONNECTED && remotePublication?.subscribed == true && !remotePublication.muted }
    }

    /**
     * Builds a semicolon-separated device snapshot; any exception, such as a failed service lookup
     * or cast, collapses it to device_state=unavailable.
     */
    private fun deviceState(
        context: Context,
        room: Room,
    ): String =
        runCatching {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val communicationDevice =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.communicationDevice?.type?.toString() ?: "none"
                } else {
                    "na"
                }
            // Route is the simple class name of the device the AudioSwitchHandler has selected, or
            // unknown for other handlers or no selection.
            val route = (room.audioHandler as? AudioSwitchHandler)?.selectedAudioDevice?.javaClass?.simpleName ?: "unknown"
            "mic_enabled=${room.localParticipant.isMicrophoneEnabled()};" +
                "system_mic_muted=${audioManager.isMicrophoneMute};" +
                "audio_mode=${audioManager.mode};" +
                "voice_volume=${audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)};" +
                "voice_volume_max=${audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)};" +
                "output_type=$communicationDevice;route=$route"
        }.getOrDefault("device_state=unavailable")
}
