/*
 * Re-reads activity and manager state on every invoke, so repeated calls reflect changes made
 * after construction.
 */
package cn.telrenix.im.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant

/**
 * Checks that [expectedRoom] and [participant] still belong to the activity's current call.
 */
class BindRemoteVideoStillCurrentCheck(
    private val activity: LiveVideoCallingActivity,
    private val expectedRoom: Room,
    private val participant: Participant,
) : () -> Boolean {

    /**
     * Returns false if any one test fails: the activity exiting or destroyed, the activity's or
     * the singleton manager's room differing from expectedRoom, or a target sid mismatch (a null
     * target counts as one).
     */
    override fun invoke(): Boolean = !(
        activity.isExiting ||
            activity.isDestroyed ||
            activity.room != expectedRoom ||
            LiveKitManagerV2.getInstance().room != expectedRoom ||
            activity.targetParticipant?.sid != participant.sid
    )
}
