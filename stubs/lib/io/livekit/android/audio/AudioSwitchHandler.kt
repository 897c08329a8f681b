// Stand-in for the LiveKit SDK's audio routing (see io/livekit/android/LiveKit.kt): it hands on
// to Twilio's AudioSwitch (com.twilio:audioswitch), which lists and selects the device's outputs.
package io.livekit.android.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) {
    private var audioSwitch: AudioSwitch? = null
    private val listeners = mutableListOf<(List<AudioDevice>, AudioDevice?) -> Unit>()

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun start() = Handler(Looper.getMainLooper()).post {
        if (audioSwitch != null) return@post
        audioSwitch = AudioSwitch(context.applicationContext).also { switch ->
            switch.start { devices, selected -> listeners.toList().forEach { it(devices, selected) } }
            switch.activate()
        }
    }

    fun stop() = Handler(Looper.getMainLooper()).post {
        audioSwitch?.stop()
        audioSwitch = null
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.add(listener)
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.remove(listener)
    }
}

/** Where captured audio is post-processed (noise cancellation). */
class AudioProcessingController {
    var capturePostProcessor: AudioProcessorInterface? = null
        private set

    /**
     * This stub only stores the processor and no captured audio passes through it, whereas the
     * LiveKit SDK applies it to the microphone audio.
     */
    fun setCapturePostProcessing(processor: AudioProcessorInterface?) {
        capturePostProcessor = processor
    }
}

interface AudioProcessorInterface {
    fun getName(): String
}
