/*
 * Routes call audio through the AudioSwitchHandler of a LiveKit Room, choosing among headsets,
 * speakerphone and earpiece and reporting each resulting device through onDeviceChanged. bind
 * attaches to a room's handler and registers a change listener. The public methods do nothing
 * until a handler is bound, and release detaches and clears the state. A remembered device key
 * lets captureSelection and restoreSelection return to an earlier choice, and a generation counter
 * lets queued listener work detect that the handler or the selection changed after it was posted.
 */
package cn.telrenix.im.livekit

import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import java.util.concurrent.atomic.AtomicLong

internal class CallAudioRouter(
  private val onDeviceChanged: (AudioDevice?) -> Unit,
) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var handler: AudioSwitchHandler? = null
  /**
   * Key of the device to return to; it survives a rebind, and bind only seeds it from the new
   * handler when it is null.
   */
  private var desiredDeviceKey: String? = null
  /**
   * Device keys seen in the last device list, used to spot a headset that has just appeared.
   */
  private var knownDeviceKeys: Set<String> = emptySet()
  /**
   * Bumped on rebind, explicit selection and release, so that listener work queued earlier can
   * recognise itself as stale.
   */
  private val selectionGeneration = AtomicLong()

  fun bind(room: Room?) {
    // A null room, or a room whose audio handler is not an AudioSwitchHandler, leaves the current
    // binding untouched.
    val candidate = room?.audioHandler as? AudioSwitchHandler ?: return
    if (handler === candidate) {
      return
    }

    handler?.unregisterAudioDeviceChangeListener(deviceChangeListener)
    handler = candidate
    selectionGeneration.incrementAndGet()
    // Seeding the known keys with the devices already present keeps those headsets from counting
    // as new in the first callback.
    knownDeviceKeys = candidate.availableAudioDevices.mapTo(mutableSetOf()) { it.deviceKey() }
    if (desiredDeviceKey == null) {
      desiredDeviceKey = candidate.selectedAudioDevice?.deviceKey()
    }
    candidate.registerAudioDeviceChangeListener(deviceChangeListener)
    onDeviceChanged(candidate.selectedAudioDevice)
  }

  fun selectPreferredOutput() {
    val currentHandler = handler ?: return
    val current = currentHandler.selectedAudioDevice
    // A headset that is already in use is kept rather than replaced by the fallback order below.
    if (current.isHeadset()) {
      desiredDeviceKey = current?.deviceKey()
      onDeviceChanged(current)
      return
    }

    val preferred =
      currentHandler.availableAudioDevices.firstOrNull { it.isHeadset() }
        ?: currentHandler.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
        ?: currentHandler.availableAudioDevices.firstOrNull { it is AudioDevice.Earpiece }
        ?: currentHandler.availableAudioDevices.firstOrNull()

    select(preferred)
  }

  fun toggleOutput(): AudioDevice? {
    val currentHandler = handler ?: return null
    val current = currentHandler.selectedAudioDevice
    // From speakerphone this goes to a headset, or else the earpiece; from any other device it
    // goes to speakerphone. With no target the current device is reselected, so speaker with
    // neither headset nor earpiece stays on speaker.
    val target =
      if (current is AudioDevice.Speakerphone) {
        currentHandler.availableAudioDevices.firstOrNull { it.isHeadset() }
          ?: currentHandler.availableAudioDevices.firstOrNull { it is AudioDevice.Earpiece }
      } else {
        currentHandler.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
      }
    select(target ?: current)
    return currentHandler.selectedAudioDevice
  }

  /** Turns the speaker on or off; off goes to a headset or the earpiece. */
  fun setSpeakerphone(enabled: Boolean) {
    if (isSpeakerphoneSelected() != enabled) toggleOutput()
  }

  fun captureSelection() {
    desiredDeviceKey = handler?.selectedAudioDevice?.deviceKey()
  }

  fun restoreSelection() {
    val currentHandler = handler ?: return
    val target =
      currentHandler.availableAudioDevices.firstOrNull { it.deviceKey() == desiredDeviceKey }
        ?: currentHandler.availableAudioDevices.firstOrNull { it.isHeadset() }
        ?: currentHandler.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
        ?: currentHandler.availableAudioDevices.firstOrNull()
    select(target)
  }

  fun isSpeakerphoneSelected(): Boolean = handler?.selectedAudioDevice is AudioDevice.Speakerphone

  fun release() {
    selectionGeneration.incrementAndGet()
    handler?.unregisterAudioDeviceChangeListener(deviceChangeListener)
    mainHandler.removeCallbacksAndMessages(null)
    handler = null
    knownDeviceKeys = emptySet()
    desiredDeviceKey = null
  }

  // Switches to a newly connected headset unless a headset is already in use;
  // stale callbacks are dropped when the handler or selection changed meanwhile.
  private val deviceChangeListener: (List<AudioDevice>, AudioDevice?) -> Unit =
    { devices, _ ->
      val newHeadset = devices.firstOrNull { it.isHeadset() && it.deviceKey() !in knownDeviceKeys }
      knownDeviceKeys = devices.mapTo(mutableSetOf()) { it.deviceKey() }
      val ownerHandler = handler
      val ownerGeneration = selectionGeneration.get()
      mainHandler.post {
        if (handler !== ownerHandler || ownerGeneration != selectionGeneration.get()) {
          return@post
        }
        val sourceHandler = handler ?: return@post
        val availableDevices = sourceHandler.availableAudioDevices
        val currentDevice = sourceHandler.selectedAudioDevice
        // If the new headset has left the list by the time this runs, only the current device is
        // reported, and desiredDeviceKey is not updated.
        if (newHeadset != null && !currentDevice.isHeadset()) {
          val headset = availableDevices.firstOrNull { it.deviceKey() == newHeadset.deviceKey() }
          if (headset != null && !currentDevice.isHeadset()) {
            select(headset)
            return@post
          }
          onDeviceChanged(currentDevice)
          return@post
        }

        // Any other change adopts whatever the handler has selected as the device to restore
        // later.
        desiredDeviceKey = currentDevice?.deviceKey()
        onDeviceChanged(currentDevice)
      }
    }

  private fun select(device: AudioDevice?) {
    if (device == null) {
      return
    }
    // Bumping the generation here invalidates listener work that was queued before this choice.
    selectionGeneration.incrementAndGet()
    desiredDeviceKey = device.deviceKey()
    // A device that is already active is not reselected, but it is still recorded and reported.
    if (handler?.selectedAudioDevice != device) {
      handler?.selectDevice(device)
    }
    onDeviceChanged(handler?.selectedAudioDevice)
  }

  private fun AudioDevice?.isHeadset(): Boolean = this is AudioDevice.BluetoothHeadset || this is AudioDevice.WiredHeadset

  /**
   * The key combines the concrete AudioDevice subclass with the device name, so devices of
   * different kinds that share a name stay distinct.
   */
  private fun AudioDevice.deviceKey(): String = "${this::class.java.name}:$name"
}
