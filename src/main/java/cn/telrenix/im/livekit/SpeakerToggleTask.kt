/*
 * Switches the audio output through the activity's router, records and renders whether the
 * speakerphone was chosen, and schedules a status sync after 200 ms.
 */
package cn.telrenix.im.livekit

import com.twilio.audioswitch.AudioDevice

class SpeakerToggleTask(private val activity: LiveVideoReceivingActivity) {
    suspend fun run() {
        try {
            val next = activity.callAudioRouter.toggleOutput()
            activity.speakerphoneDesiredEnabled = next is AudioDevice.Speakerphone
            activity.renderSpeakerState(activity.speakerphoneDesiredEnabled)
        } finally {
            activity.syncActionStatusLater(200)
        }
    }
}
