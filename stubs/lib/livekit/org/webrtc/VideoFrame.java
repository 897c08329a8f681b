// Stand-in for WebRTC's video frame (see io/livekit/android/LiveKit.kt).
package livekit.org.webrtc;

public class VideoFrame {
}
