/*
 * Handles the server's reply to accepting an incoming call: a reply without a token stops ringing,
 * ends the call and shows the message, while a token is stored on the manager before the call is
 * accepted, room events are collected and the room is joined.
 */
package cn.telrenix.im.livekit

import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.LiveKitModel

import com.chat.base.utils.WKToastUtils

class AcceptRoomListener internal constructor(
    private val activity: LiveVideoReceivingActivity
) : LiveKitModel.iRoomAcceptListener {
    override fun onResult(code: Int, msg: String?, acceptRes: AcceptRes?) {
        // Replies that arrive after the activity started leaving are ignored.
        if (activity.isExiting || activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (acceptRes?.token == null) {
            GGVideoApplication.getInstance().stopRinging()
            activity.exitCalling()
            WKToastUtils.getInstance().showToast(msg)
        } else {
            LiveKitManagerV2.getInstance().acceptConfig = acceptRes
            activity.onAccept()
            activity.collectEvents(true)
            activity.connect2Room()
        }
    }
}
