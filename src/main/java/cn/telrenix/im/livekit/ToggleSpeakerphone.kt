/*
 * Switches the audio output through callAudioRouter. It records the speaker as desired only when
 * the chosen device is the speakerphone, and always schedules a status sync.
 */
package cn.telrenix.im.livekit

import com.twilio.audioswitch.AudioDevice

internal suspend fun LiveVideoCallingActivity.toggleSpeakerphone() {
    try {
        val outputDevice = callAudioRouter.toggleOutput()
        speakerphoneDesiredEnabled = outputDevice is AudioDevice.Speakerphone
        renderSpeakerState(speakerphoneDesiredEnabled)
    } finally {
        syncActionStatusLater(200L)
    }
}
