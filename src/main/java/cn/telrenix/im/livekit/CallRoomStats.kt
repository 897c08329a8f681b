package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsReport

/** The stats of the streams this side receives. */
internal suspend fun Room.collectReport(): RTCStatsReport? =
    suspendCancellableCoroutine { continuation -> getSubscriberRTCStats { continuation.resume(it) } }

/** The stats of the streams this side sends. */
internal suspend fun Room.collectPublisherReport(): RTCStatsReport? =
    suspendCancellableCoroutine { continuation -> getPublisherRTCStats { continuation.resume(it) } }
