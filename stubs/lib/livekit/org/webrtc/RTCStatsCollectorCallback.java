// Stand-in for WebRTC's stats callback (see io/livekit/android/LiveKit.kt).
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
