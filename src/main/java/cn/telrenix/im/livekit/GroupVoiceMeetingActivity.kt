/*
 * Drives one group voice room that the shared LiveKitManagerV2 holds. initData reuses a room
 * already joined under the same name. Otherwise it exits any other room, creates a new one and
 * joins it with either the host token from the intent or a token fetched by accepting. watch
 * collects room events, re-rendering the member list on each and leaving on disconnect. join
 * connects, sets the microphone from the permission and starts the keep-alive service, and leave
 * is the one exit path that cancels collection and ends the manager's call.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.databinding.ActGroupVoiceMeetingBinding
import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitModel
import com.alibaba.fastjson.JSONObject
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.endpoint.EndpointManager
import com.chat.base.endpoint.entity.CreateVideoCallMenu
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.WKToastUtils
import com.lorvevan.wukongim.WKIM
import com.lorvevan.wukongim.entity.WKChannel
import com.lorvevan.wukongim.entity.WKChannelType
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A group voice room: joins it (the host with the token it created the room with, others by
 * accepting), lists who is in it, mutes this side, re-invites invited members who have not joined,
 * and leaves.
 */
class GroupVoiceMeetingActivity : WKBaseActivity<ActGroupVoiceMeetingBinding>() {
    private lateinit var roomName: String
    private lateinit var channelId: String
    /**
     * Mirrors what this side last set on its microphone. join sets it from the permission, the
     * mute button flips it, and render uses it for the button label.
     */
    private var muted = false
    /**
     * The single room-event collection. watch and leave cancel it before starting another or
     * exiting, so two collectors never render at once.
     */
    private var eventsJob: Job? = null

    override fun getViewBinding(): ActGroupVoiceMeetingBinding = ActGroupVoiceMeetingBinding.inflate(layoutInflater)

    override fun setTitle(titleTv: TextView) {
        titleTv.text = intent.getStringExtra("channelName") ?: "群语音"
    }

    override fun initData() {
        roomName = intent.getStringExtra("roomName").orEmpty()
        channelId = intent.getStringExtra("channelId").orEmpty()
        val channelName = intent.getStringExtra("channelName") ?: "群语音"
        wkVBinding.tvGroupVoiceTitle.text = channelName
        val manager = LiveKitManagerV2.instance
        // Same room name while the manager still holds a room means reuse without reconnecting. A
        // room under a different name is exited first so only one call runs.
        if (manager.room != null && manager.roomName == roomName) {
            // Back from the background: the room is still joined.
            manager.maximize()
            watch(manager.room!!)
            return
        }
        if (manager.room != null) manager.exitCalling(applicationContext)
        // A null room stops initData here, with no join. callType defaults to 2 and channelType to
        // group.
        val room = manager.createAcceptVideoRoom(applicationContext, roomName, channelName, channelId,
            intent.getByteExtra("channelType", WKChannelType.GROUP), intent.getIntExtra("callType", 2)) ?: return
        val hostToken = intent.getStringExtra("roomToken")
        // The host path needs both the isHost flag and a non-empty token. A host whose token is
        // empty falls through to accepting like any member.
        if (intent.getBooleanExtra("isHost", false) && !hostToken.isNullOrEmpty()) {
            manager.roomConfig = CreateRoomRes().apply {
                room_name = roomName
                token = hostToken
            }
            join(room, hostToken)
            return
        }
        LiveKitModel.getInstance().videoCallAccept(roomName) { _, msg, res ->
            if (res?.token.isNullOrEmpty()) {
                WKToastUtils.getInstance().showToast(msg.ifEmpty { "无法加入群语音" })
                leave(false)
                return@videoCallAccept
            }
            manager.acceptConfig = res
            join(room, res.token)
        }
    }

    private fun join(room: Room, token: String) {
        // Collection starts before connecting, so events raised during the connect are rendered
        // too.
        watch(room)
        lifecycleScope.launch {
            try {
                // Only the first endpoint from callRtcEndpoints is used. The timeout comes from
                // the manager's stability policy.
                connectCallRoom(room, callRtcEndpoints(WKApiConfig.rtcUrl).first(), token,
                    LiveKitManagerV2.instance.stabilityPolicy.connectTimeoutMs)
                // The microphone is enabled only when RECORD_AUDIO is granted. Without it this
                // side joins muted, and the button offers unmute.
                val microphone = ContextCompat.checkSelfPermission(this@GroupVoiceMeetingActivity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                room.localParticipant.setMicrophoneEnabled(microphone)
                muted = !microphone
                LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
                render(room)
            } catch (e: Exception) {
                WKToastUtils.getInstance().showToast("通话连接失败，请稍后重试")
                leave(true)
            }
        }
    }

    private fun watch(room: Room) {
        eventsJob?.cancel()
        render(room)
        eventsJob = lifecycleScope.launch {
            room.events.events.collect { event ->
                if (event is RoomEvent.Disconnected) {
                    // A disconnect of the manager's current room ends the call. If the manager has
                    // moved to another room, only this screen closes and that call is kept.
                    if (LiveKitManagerV2.instance.room === room) leave(false) else finish()
                } else render(room)
            }
        }
    }

    private fun render(room: Room) {
        // The local line comes first and counts toward the online total. For example, this side
        // plus two remotes shows 3人在线.
        val lines = mutableListOf(memberLine("我", room.localParticipant.isMicrophoneEnabled()))
        room.remoteParticipants.values.forEach { participant ->
            val uid = participant.identity?.value.orEmpty()
            // A remote shows by its personal channel name when one is known, else by its identity.
            // A missing identity gives an empty name.
            val name = WKIM.getInstance().channelManager.getChannel(uid, WKChannelType.PERSONAL)?.channelName
            lines += memberLine(if (name.isNullOrEmpty()) uid else name,
                participant.getTrackPublication(Track.Source.MICROPHONE)?.muted == false)
        }
        wkVBinding.tvGroupVoiceTitle.text = "${intent.getStringExtra("channelName") ?: "群语音"} · ${lines.size}人在线"
        wkVBinding.tvGroupVoiceMembers.text = lines.joinToString("\n")
        wkVBinding.btnGroupVoiceMute.text = if (muted) "取消静音" else "静音"
    }

    private fun memberLine(name: String, speaking: Boolean) = if (speaking) name else "$name（静音）"

    override fun initListener() {
        wkVBinding.btnGroupVoiceMute.setOnClickListener {
            // Does nothing when the manager holds no room.
            val room = LiveKitManagerV2.instance.room ?: return@setOnClickListener
            val next = !muted
            lifecycleScope.launch {
                // muted and the label change only after the microphone call returns. If it throws,
                // the coroutine ends and the state stays as it was.
                room.localParticipant.setMicrophoneEnabled(!next)
                muted = next
                render(room)
                // The server's reply is ignored, so the local mute state stands either way.
                LiveKitModel.getInstance().updateGroupMemberMute(roomName, next, object : IRequestResultListener<CommonResponse> {
                    override fun onSuccess(result: CommonResponse?) {}
                    override fun onFail(code: Int, msg: String?) {}
                })
            }
        }
        wkVBinding.btnGroupVoiceInvite.setOnClickListener { inviteMissing() }
        wkVBinding.btnGroupVoiceLeave.setOnClickListener { leave(true) }
    }

    /** Invites again the members who were invited but are not in the room. */
    private fun inviteMissing() {
        LiveKitModel.getInstance().getGroupRoomState(roomName, object : IRequestResultListener<JSONObject> {
            override fun onSuccess(state: JSONObject?) {
                // present holds the uids now in the room, and missing holds the invited uids minus
                // present. For example, invited [a,b,c] with members [a] gives [b,c]. A null state
                // or absent arrays give empty lists, which leads to the all-present toast.
                val present = state?.getJSONArray("members")?.map { (it as JSONObject).getString("uid") }.orEmpty()
                val missing = state?.getJSONArray("invited")?.map { it.toString() }.orEmpty() - present.toSet()
                if (missing.isEmpty()) {
                    WKToastUtils.getInstance().showToast("被邀请的成员都已在群语音中")
                    return
                }
                // The endpoint gets the missing uids as personal channels, together with this
                // group and room. Its onSuccess toast reports how many were invited.
                EndpointManager.getInstance().invoke("invite_group_voice_members", CreateVideoCallMenu().apply {
                    WKChannels = missing.map { WKChannel(it, WKChannelType.PERSONAL) }
                    channelID = channelId
                    channelType = WKChannelType.GROUP
                    callType = 2
                    roomName = this@GroupVoiceMeetingActivity.roomName
                    onSuccess = Runnable { WKToastUtils.getInstance().showToast("已邀请${missing.size}人") }
                })
            }

            override fun onFail(code: Int, msg: String?) {
                WKToastUtils.getInstance().showToast(msg ?: "邀请失败")
            }
        })
    }

    private fun leave(tellServer: Boolean) {
        eventsJob?.cancel()
        // The server is told only when asked and when a room name is known, and its reply is
        // ignored. exitCalling and finish run in every case.
        if (tellServer && roomName.isNotEmpty()) {
            LiveKitModel.getInstance().videoCallCancel(roomName, object : IRequestResultListener<CommonResponse> {
                override fun onSuccess(result: CommonResponse?) {}
                override fun onFail(code: Int, msg: String?) {}
            })
        }
        LiveKitManagerV2.instance.exitCalling(applicationContext)
        finish()
    }
}
