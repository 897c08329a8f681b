// Stand-in for WebRTC's track handle (see io/livekit/android/LiveKit.kt).
package livekit.org.webrtc;

public class MediaStreamTrack {
    private final String id;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
