// Stand-in for WebRTC's RtpParameters as the LiveKit SDK ships it (see io/livekit/android/LiveKit.kt).
package livekit.org.webrtc;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
}
