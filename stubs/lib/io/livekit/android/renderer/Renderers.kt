// Stand-in for the LiveKit SDK's video renderers (see io/livekit/android/LiveKit.kt): plain Views
// that accept the frames of a track, of which there are none without media.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

abstract class RendererView(context: Context, attrs: AttributeSet?) : View(context, attrs), VideoSink {
    var initialized = false
    var frames = 0
        private set

    override fun onFrame(frame: VideoFrame) {
        frames++
    }

    fun clearImage() {
        frames = 0
        invalidate()
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RendererView(context, attrs)

class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RendererView(context, attrs)
