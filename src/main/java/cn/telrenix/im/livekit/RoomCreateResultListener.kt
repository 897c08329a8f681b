/*
 * Handles the server's reply to a room-creation request for an outgoing call. If the screen has
 * exited, or the manager's room no longer matches the activity's room, the reply is stale. The
 * room is then cancelled on the server by name, and the outcome of that cancel is ignored. A reply
 * without a token ends the call and shows the server message.
 */
package cn.telrenix.im.livekit

import androidx.lifecycle.lifecycleScope

import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitModel

import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKToastUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RoomCreateResultListener(private val activity: LiveVideoCallingActivity) :
    LiveKitModel.iRoomCreateListener {
    override fun onResult(code: Int, msg: String?, createRoomRes: CreateRoomRes?) {
        if (activity.isExiting ||
            activity.isFinishing ||
            activity.isDestroyed ||
            activity.room == null ||
            LiveKitManagerV2.instance.room !== activity.room
        ) {
            createRoomRes?.room_name?.let { roomName ->
                LiveKitModel.getInstance().videoCallCancel(roomName, object :
                    IRequestResultListener<CommonResponse> {
                    override fun onSuccess(result: CommonResponse?) {
                    }

                    override fun onFail(code: Int, msg: String?) {
                    }
                })
            }
            return
        }
        if (createRoomRes?.token == null) {
            activity.exitCalling()
            WKToastUtils.getInstance().showToast(msg)
            return
        }

        // Stores the reply on the shared manager, then starts event collection ahead of the
        // connection.
        LiveKitManagerV2.instance.roomConfig = createRoomRes
        LiveKitManagerV2.instance.roomName = createRoomRes.room_name
        activity.collectEvents()
        activity.connect2Room()
        // Invite timeout: if no remote participant has joined after 70 seconds (70_000 ms) and the
        // call is still active, the call is exited.
        activity.lifecycleScope.launch {
            delay(70_000)
            if (!activity.hasRemoteParticipantJoined && !activity.isExiting) {
                WKLogUtils.d("LiveVideoCallingActivity invite timed out")
                activity.exitCalling()
            }
        }
    }

}
