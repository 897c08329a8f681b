/*
 * Selects three WebRTC stats rows and turns each into a progress sample for a stall watchdog: the
 * microphone's media source, the outbound RTP stream fed by that source, and remote audio playout.
 * The source has to be found first, because the outbound row is matched through its mediaSourceId.
 * Each lookup gives null unless exactly one row matches, and a null row leaves its sample null.
 */
package cn.telrenix.im.livekit

import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

data class CallAudioFlowSamples(
    val capture: CallAudioProgressSample? = null,
    val sender: CallAudioProgressSample? = null,
    val playout: CallAudioProgressSample? = null,
) {
    companion object {
        fun fromStats(
            publisher: RTCStatsReport?,
            subscriber: RTCStatsReport?,
            microphoneTrackId: String?,
            remoteAudioActive: Boolean,
        ): CallAudioFlowSamples {
            // singleOrNull gives null for zero matches or for several, so two audio sources with
            // the same track id produce no capture sample. A null or empty track id never matches.
            val source: RTCStats? = publisher
                ?.statsMap
                ?.values
                ?.singleOrNull {
                    !microphoneTrackId.isNullOrEmpty() &&
                        it.type == "media-source" &&
                        it.members["trackIdentifier"] == microphoneTrackId &&
                        (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
                }
            val outbound: RTCStats? = publisher
                ?.statsMap
                ?.values
                ?.singleOrNull {
                    // Without a source row nothing matches here, so the sender sample depends on
                    // the capture lookup succeeding.
                    source != null &&
                        it.type == "outbound-rtp" &&
                        it.members["mediaSourceId"] == source.id &&
                        (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
                }
            val playout: RTCStats? = subscriber
                ?.statsMap
                ?.values
                ?.singleOrNull {
                    // When remoteAudioActive is false, no playout sample is produced whatever the
                    // subscriber stats contain.
                    remoteAudioActive &&
                        it.type == "media-playout" &&
                        (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
                }
            return CallAudioFlowSamples(
                capture = source?.let {
                    // The key joins the track id and the stats id, for example "mic1:S7". A
                    // changed track or stats id therefore makes a new key, and the watchdog treats
                    // it as a new stream.
                    CallAudioProgressSample.fromStats(
                        streamKey = "$microphoneTrackId:${it.id}",
                        timestampUs = it.timestampUs,
                        row = it.members,
                        counter = "totalSamplesDuration",
                    )
                },
                sender = outbound?.let {
                    // Sender progress is measured by packets sent, while capture and playout are
                    // measured by the total sample duration.
                    CallAudioProgressSample.fromStats(
                        streamKey = "$microphoneTrackId:${it.id}",
                        timestampUs = it.timestampUs,
                        row = it.members,
                        counter = "packetsSent",
                    )
                },
                playout = playout?.let {
                    // Playout is keyed by its stats id alone, because it has no local track id.
                    CallAudioProgressSample.fromStats(
                        streamKey = it.id,
                        timestampUs = it.timestampUs,
                        row = it.members,
                        counter = "totalSamplesDuration",
                    )
                },
            )
        }
    }
}
