// Stand-in for LiveKit's Krisp noise-cancellation plug-in (io.livekit:krisp-noise-filter), which
// runs native code: with no captured audio there is nothing to filter, so it only initialises.
package io.livekit.audio.krisp

import android.content.Context
import io.livekit.android.audio.AudioProcessorInterface

class KrispAudioProcessor private constructor() : AudioProcessorInterface {
    var initialized = false
        private set

    fun init() {
        initialized = true
    }

    override fun getName() = "krisp_noise_cancellation"

    companion object {
        private val instance by lazy { KrispAudioProcessor() }

        @JvmStatic
        fun getInstance(context: Context): KrispAudioProcessor = instance
    }
}
