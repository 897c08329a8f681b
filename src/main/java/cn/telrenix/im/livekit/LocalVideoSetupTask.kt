/*
 * Gets a camera track for the participant, stores it on the activity, optionally publishes it,
 * then sets up the float window on the main thread. The manager's existing track is reused if
 * there is one; otherwise a new track is created and started. When publishing, the task also binds
 * the audio router to the room, selects the preferred output and syncs the action status. Any
 * non-cancellation exception still reaches the float window setup, so the preview is prepared with
 * or without a track.
 */
package cn.telrenix.im.livekit

import android.util.Log
import android.widget.Toast

import com.chat.base.WKBaseApplication

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrack

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalVideoSetupTask(
    private val participant: LocalParticipant,
    private val activity: LiveVideoReceivingActivity,
    private val needPublish: Boolean,
    private val firstPreview: Boolean,
) {
    suspend fun run() {
        try {
            // Only a newly created track gets startCapture here; a reused track is assumed to be
            // capturing already.
            val localVideoTrack = LiveKitManagerV2.getInstance().getVideoTrack(participant)
            if (localVideoTrack == null) {
                try {
                    activity.mineVideoTrack = participant.createVideoTrack(
                        options = checkNotNull(VideoCallConfiguration.roomOptions().videoTrackCaptureDefaults)
                    )
                } catch (error: NotImplementedError) {
                    Log.w("CameraAvailability", "Camera capturer unavailable", error)
                    WKBaseApplication.getInstance().application?.let { app ->
                        Toast.makeText(
                            app,
                            "摄像头暂不可用，请检查权限或使用语音通话",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    activity.mineVideoTrack = null
                }
                activity.mineVideoTrack?.startCapture()
            } else {
                // If this cast fails, the outer catch still sets up the float window.
                activity.mineVideoTrack = localVideoTrack as LocalVideoTrack
            }
            // The steps in this block run only when needPublish is true and a track exists; with
            // the camera unavailable, nothing is published.
            activity.mineVideoTrack?.takeIf { needPublish }?.let {
                participant.publishVideoTrack(it)
                activity.callAudioRouter.bind(activity.room)
                activity.callAudioRouter.selectPreferredOutput()
                activity.syncActionStatus()
            }
            // This runs even with a null track, and after a failed step.
            withContext(Dispatchers.Main) {
                activity.initFloatWindow(firstPreview)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of building the
            // float window.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                activity.initFloatWindow(firstPreview)
            }
        }
    }
}
