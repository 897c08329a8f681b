// Stand-in for WebRTC's video sink (see io/livekit/android/LiveKit.kt): tracks carry no media, so
// no frame is ever delivered.
package livekit.org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
