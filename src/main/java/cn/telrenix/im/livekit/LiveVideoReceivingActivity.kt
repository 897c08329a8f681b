/*
 * Runs the answering side of a LiveKit video or voice call, from the ringing screen through
 * accept, join, live media and exit. initData either builds a new room through LiveKitManagerV2
 * for a fresh invitation or reattaches to the manager's existing room when an accepted call is
 * reopened. After that, a RoomEvent collector sends connect, subscribe, data and disconnect events
 * to handlers. For one-to-one voice calls, a once-a-second transport monitor and the remote-audio
 * wait can start recoverAudioTransport, which may swap in replacement rooms within a shared
 * budget. Most async steps check that `room` is still the manager's room, so late work for a
 * replaced room is dropped, and every exit path ends in the one-shot finishExitCalling.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import cn.telrenix.im.livekit.databinding.ActLiveVideoReceivingBinding
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConstants
import com.chat.base.endpoint.EndpointManager
import com.chat.base.glide.GlideUtils
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKLogUtils
import com.chat.base.utils.WKPermissions
import com.chat.base.utils.WKToastUtils
import com.chat.base.utils.singleclick.SingleClickUtil
import com.lorvevan.wukongim.entity.WKChannelType
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveVideoReceivingActivity : WKBaseActivity<ActLiveVideoReceivingBinding>() {
    /**
     * The room this screen drives. It is compared by identity (===) with
     * LiveKitManagerV2.instance.room almost everywhere, so callbacks belonging to a room that was
     * replaced during recovery or already exited do nothing. It is reassigned in
     * recoverAudioTransport and cleared only in finishExitCalling.
     */
    var room: Room? = null
    /**
     * Cached local participant of `room`. ensureLocalParticipantReady fills it lazily, and
     * reconnect and replacement paths refresh it so it never points at a participant of an older
     * room.
     */
    var localParticipant: LocalParticipant? = null
    var roomName = ""
    // 1 视频通话，2 语音通话
    var callType = 0
    var channelName = ""
    var channelId = ""
    var channelType: Byte = 0
    /**
     * Becomes true from the launch extra or once permissions are granted on accept. While true,
     * startIncomingTimeout does not arm and a running timeout does not refuse the call.
     */
    var hasAccept = false
    /**
     * True when initData found an existing manager room and reattached to it instead of creating
     * one.
     */
    private var isRestoredLaunch = false
    /**
     * Tracks currently attached to the two renderers. They are kept so
     * rebindForegroundVideoRenderers and releaseRender can detach them even after the
     * participants' current tracks change.
     */
    private var mineVideoTrack: LocalVideoTrack? = null
    private var targetVideoTrack: VideoTrack? = null
    var targetParticipant: Participant? = null
    private var showModal = 0//0 对方大画面  1 自己大画面
    /**
     * Small floating renderer. It stays null until initFloatWindow runs and is reset to null by
     * releaseRender; that null is what lets initFloatWindow set it up again.
     */
    var mineRender: TextureViewRenderer? = null
    val float_tag_video_mine_accept = "pop_live_accept_mineRender"
    /**
     * Set when exit begins and never cleared. Nearly every delayed or async callback checks it
     * first, so nothing restarts media or UI for a call that is ending.
     */
    internal var isExiting = false
    /**
     * Makes finishExitCalling run only once. It can be reached from the cancel request's success
     * and failure callbacks and from the delayed fallback.
     */
    private var exitCleanupStarted = false
    /**
     * Starts as backgrounded when the manager already holds a room as this activity is
     * constructed, which is the reopen case of an existing call.
     */
    private val videoForegroundRecovery = CallVideoForegroundRecovery(
        initiallyBackgrounded = LiveKitManagerV2.instance.room != null
    )
    /**
     * Device changes arrive off the UI thread and are posted to it. They are ignored once the
     * activity is finishing or destroyed, and the speaker toggle follows whether the newly
     * selected device is the speakerphone.
     */
    private val callAudioRouter = CallAudioRouter { device ->
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                speakerphoneDesiredEnabled = device is AudioDevice.Speakerphone
                renderSpeakerState(speakerphoneDesiredEnabled)
            }
        }
    }
    private var speakerphoneDesiredEnabled: Boolean = false
    /**
     * Set when microphone publishing fails and cleared after a later publish on the same room
     * succeeds.
     */
    private var microphoneOperationFailed: Boolean = false
    /**
     * Shared policy object from the manager. It records peer-connected and audio-subscribed
     * moments and decides between marking the call connected and requesting recovery.
     */
    private val mediaReadinessPolicy = LiveKitManagerV2.instance.callMediaReadinessPolicy
    /**
     * At most one pending remote-audio wait. waitForRemoteAudio does not start another while this
     * one is active, and recoverAudioTransport drops the reference so a later wait can start.
     */
    private var mediaReadinessJob: Job? = null
    private val initialConnection = CallInitialConnection()
    private var initialConnectionJob: Job? = null
    /**
     * Sent in the call_exit diagnostic. It stays "call_ended" unless hangup or an initial connect
     * failure overwrites it before exitCalling.
     */
    private var exitReason = "call_ended"
    /**
     * Room name captured by connect2Room. exitCalling prefers it for the cancel request and falls
     * back to acceptConfig's room name when it is empty.
     */
    private var ownedRoomName = ""
    private var roomEventsJob: Job? = null
    private var transportMonitorJob: Job? = null
    /**
     * True only while a replacement room is being joined. It makes handleRoomConnected restore the
     * previously captured audio output instead of picking the preferred one, and
     * recoverAudioTransport's finally block resets it.
     */
    private var preserveSelectedOutputOnConnect = false
    /**
     * Makes handleRoomConnected act once per room. recoverAudioTransport clears it before each
     * replacement join so the new room gets the full setup.
     */
    private var roomConnectedHandled = false
    private var microphoneReconnectJob: Job? = null
    /**
     * While true, publishMicrophone does nothing. The generation counter lets only the newest
     * restoreAudioAfterReconnect job clear this flag and publish; older jobs see a changed
     * generation and stop.
     */
    private var microphoneReconnectPending = false
    private var microphoneReconnectGeneration: Long = 0
    private val microphonePublishRetrier = MicrophonePublishRetrier()
    /**
     * Two separate budgets: one limits repair requests this side sends, the other limits how often
     * it answers the peer's repair requests.
     */
    private val peerRepairRequestBudget = CallPeerRepairBudget()
    private val peerRepairResponseBudget = CallPeerRepairBudget()

    private companion object {
        // Ring window for an unanswered invitation: after 60,000 ms startIncomingTimeout refuses
        // the call and exits.
        const val INCOMING_TIMEOUT_MS = 60_000L
        // Longest time exitCalling waits for the cancel request before finishing anyway.
        const val CANCEL_REQUEST_TIMEOUT_MS = 1_500L
        const val PARTICIPANT_DISCONNECT_GRACE_MS = 30_000L
    }
    /**
     * Set once remote media is confirmed. Together with a non-zero start time, it decides whether
     * the cancel request reports a connected call and a duration.
     */
    internal var hasRemoteParticipantJoined = false
    /**
     * Elapsed-realtime stamp of the last remote participant leaving, reset to 0 when peer media
     * connects again.
     */
    private var participantDisconnectedAt = 0L

    private var incomingTimeoutJob: Job? = null

    /**
     * The user's microphone choice lives in the manager's microphoneIntent rather than in this
     * activity. The repair and publish paths there therefore read the same value the mic button
     * writes.
     */
    private var microphoneDesiredEnabled: Boolean
        get() = LiveKitManagerV2.instance.microphoneIntent.enabled
        set(value) {
            LiveKitManagerV2.instance.microphoneIntent.enabled = value
        }

    /**
     * Window flags are set here, before the layout is inflated, so an incoming call can turn the
     * screen on and show over the lock screen. API 27 and later use the activity methods; older
     * releases use the equivalent window flags.
     */
    override fun getViewBinding(): ActLiveVideoReceivingBinding {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION_CODES.O_MR1<= Build.VERSION.SDK_INT) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return ActLiveVideoReceivingBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clears, by endpoint name, the pending incoming-call timeout and the notification for
        // this room name. It also dismisses the chat keyboard as the call screen opens.
        EndpointManager.getInstance().invoke("cancel_incoming_call_timeout", null)
        EndpointManager.getInstance().invoke("cancel_rtc_notification", intent.getStringExtra("roomName"))
        EndpointManager.getInstance().invoke("chat_keyboard_dismiss", null)

    }

    override fun onStop() {
        // Only video calls tell the recovery helper that the screen went to the background; voice
        // calls have no capture to restart.
        if (callType == 1) {
            videoForegroundRecovery.onBackground()
        }
        super.onStop()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Posted to the root view so the restore runs after the resume has finished, not inside
        // the lifecycle callback.
        wkVBinding.root.post { restoreVideoAfterForeground() }
    }

    /**
     * Asks videoForegroundRecovery to restart local capture and rebind renderers after returning
     * to the foreground. readyToApply re-checks exit state, room identity, CONNECTED state and
     * RESUMED lifecycle at the moment of applying, because those can change between the post and
     * the run. Any exception is logged by class name only and the call continues.
     */
    private fun restoreVideoAfterForeground() {
        val currentRoom = room ?: return
        if (callType != 1) return
        val participant = currentRoom.localParticipant
        val localTrack = LiveKitManagerV2.instance.getVideoTrack(participant) as? LocalVideoTrack
        try {
            videoForegroundRecovery.recover(
                wantVideo = participant.isCameraEnabled(),
                readyToApply = {
                    !isExiting && !isFinishing && !isDestroyed &&
                        room === currentRoom &&
                        LiveKitManagerV2.instance.room === currentRoom &&
                        currentRoom.state == Room.State.CONNECTED &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                },
                restartCapture = { localTrack?.startCapture() },
                onReturningToLive = {
                    if (mineRender == null) initFloatWindow(first = false)
                    rebindForegroundVideoRenderers(currentRoom)
                },
            )
        } catch (error: Exception) {
            Log.w("ChangJiVideo", "foreground video restore failed: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Rebuilds both renderer bindings from the room's current tracks. It does nothing when
     * exiting, when the room is no longer current, or before initFloatWindow has created
     * mineRender. Every old and new track is first detached from both views; distinct() keeps a
     * track that appears twice from being detached twice.
     */
    private fun rebindForegroundVideoRenderers(currentRoom: Room) {
        if (isExiting || isFinishing || isDestroyed ||
            room !== currentRoom || LiveKitManagerV2.instance.room !== currentRoom ||
            mineRender == null
        ) return
        val participant = currentRoom.localParticipant
        val localTrack = LiveKitManagerV2.instance.getVideoTrack(participant) as? LocalVideoTrack
        val localRender = checkNotNull(mineRender)
        // Only the first remote participant is shown, so in a call with several remotes the others
        // get no renderer here.
        val remote = currentRoom.remoteParticipants.values.firstOrNull()
        val remoteTrack = remote?.let(LiveKitManagerV2.instance::getVideoTrack)
        listOf(
            mineVideoTrack,
            targetVideoTrack,
            localTrack,
            remoteTrack,
        ).filterNotNull().distinct().forEach { track ->
            track.removeRenderer(wkVBinding.targetRender)
            track.removeRenderer(localRender)
        }
        mineVideoTrack = localTrack
        targetVideoTrack = remoteTrack
        targetParticipant = remote

        // With showModal 0 the local track goes to the small window and the remote track to the
        // full-screen view; with 1 the two are swapped.
        localTrack?.addRenderer(if (showModal == 0) localRender else wkVBinding.targetRender)
        remoteTrack?.addRenderer(if (showModal == 0) wkVBinding.targetRender else localRender)
        // The remote side counts as available when it has a video track and its camera publication
        // is not muted. A missing publication gives null, which is not true, so it still counts as
        // available.
        val remoteAvailable = remote?.getTrackPublication(Track.Source.CAMERA)?.muted != true &&
            remoteTrack != null
        // The full-screen view is shown when the stream it currently carries is live: remote video
        // when showModal is 0, the local camera when it is 1. Otherwise it becomes INVISIBLE
        // rather than GONE, so layout is kept.
        wkVBinding.targetRender.setVisibility(
            if (if (showModal == 0) remoteAvailable else participant.isCameraEnabled()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        )
        localRender.setVisibility(
            if (if (showModal == 0) participant.isCameraEnabled() else remoteAvailable) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        )
        Log.i(
            "ChangJiVideo",
            "foreground video restored camera=${participant.isCameraEnabled()};remote=${remoteTrack != null}",
        )
    }

    override fun applyWindowInsets() {
        val container = wkVBinding.llyBtnsContainer
        // The padding is read once, outside the listener, so each insets pass adds the navigation
        // bar height to the original value instead of piling up. For example, 16 px base padding
        // plus a 48 px bar gives 64 px on every pass.
        val bottomPadding = container.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(wkVBinding.root) { _, insets ->
            val bottomInset =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            container.setPadding(
                container.paddingLeft,
                container.paddingTop,
                container.paddingRight,
                bottomPadding + bottomInset
            )
            insets
        }
        ViewCompat.requestApplyInsets(wkVBinding.root)
    }

    /**
     * Two start paths. With no manager room this is a fresh invitation: the call identity comes
     * from intent extras and a new accept room is created. Otherwise an existing call is reopened:
     * the identity is copied from the manager, and after permissions are granted its renderers,
     * events, monitor and audio are reattached.
     */
    override fun initData() {
        hasAccept = intent.getBooleanExtra("hasAccept", false)
        if (LiveKitManagerV2.instance.room == null) {
            isRestoredLaunch = false
            roomName = intent.getStringExtra("roomName") ?: ""
            channelName = intent.getStringExtra("channelName") ?: ""
            channelId = intent.getStringExtra("channelId") ?: ""
            channelType = intent.getByteExtra("channelType", 0)
            callType = intent.getIntExtra("callType", 0)
            if (hasAccept) {
                lifecycleScope.launch {
                    // The delay lets the screen finish opening; the simulated click then runs the
                    // same permission check and accept request as a manual tap.
                    delay(200)//保证进入直播间页面，再执行点击
                    wkVBinding.ivBtnAccept.performClick()
                }
            }
            room = LiveKitManagerV2.instance.createAcceptVideoRoom(
                applicationContext,
                roomName,
                channelName,
                channelId,
                channelType,
                callType
            )
            callAudioRouter.bind(room)
        } else {
            isRestoredLaunch = true
            roomName = LiveKitManagerV2.instance.roomName
            channelName = LiveKitManagerV2.instance.channelName
            channelId = LiveKitManagerV2.instance.channelId
            channelType = LiveKitManagerV2.instance.channelType
            callType = LiveKitManagerV2.instance.callType
            // The rebinding runs only after every needed permission is held; if one is denied,
            // requestNeededPermissions never calls this block.
            requestNeededPermissions {
                room = LiveKitManagerV2.instance.room
                callAudioRouter.bind(room)
                try {
                    ensureLocalParticipantReady()
                    LiveKitManagerV2.instance.maximize()
                    if (callType == 1) {
                        initLocalVideo(false, false)
                        room?.initVideoRenderer(wkVBinding.targetRender)
                        initTargetRender()
                    } else {
                        //语音通话关闭摄像头
                        lifecycleScope.launch {
                            localParticipant?.setCameraEnabled(false)
                            syncActionStatusLater(200)
                        }

                    }
                    collectEvents(false)
                    LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
                    // Blocks publishMicrophone until restoreAudioAfterReconnect's job clears the
                    // flag. That job runs right away when the room is already CONNECTED; otherwise
                    // it waits for a Reconnected event.
                    microphoneReconnectPending = true
                    room?.let { connectedRoom ->
                        startTransportMonitor(connectedRoom)
                        if (connectedRoom.state == Room.State.CONNECTED) {
                            lifecycleScope.launch {
                                restoreAudioAfterReconnect()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure while reattaching ends the call instead of leaving a half-bound
                    // screen.
                    e.printStackTrace()
                    exitCalling()
                    finish()
                    return@requestNeededPermissions
                }

                // Reopened calls are already accepted, so the accepted layout is applied at once
                // and audio readiness or video live state is restored.
                onAccept()
                restoreAudioReadinessOrVideoCall()
            }
        }
        initShowView()
        // Runs on both paths; its own guards keep it from arming for accepted or reopened calls.
        startIncomingTimeout()
    }

    private fun startIncomingTimeout() {
        // No timeout without a room name, or once the call is accepted either by acceptConfig
        // being set or by hasAccept.
        if (roomName.isEmpty() || LiveKitManagerV2.instance.acceptConfig != null || hasAccept) return
        incomingTimeoutJob?.cancel()
        incomingTimeoutJob = lifecycleScope.launch {
            delay(INCOMING_TIMEOUT_MS)
            // Re-checked after the wait, because the user may have accepted or the screen may have
            // started exiting during the 60 seconds.
            if (!isExiting && !hasAccept && LiveKitManagerV2.instance.acceptConfig == null) {
                Log.i("LianyuCall", "incoming call timed out")
                GGVideoApplication.getInstance().stopRinging()
                EndpointManager.getInstance().invoke("cancel_rtc_notification", roomName)
                LiveKitModel.getInstance().videoCallRefuse(
                    roomName,
                    object : IRequestResultListener<CommonResponse> {
                        override fun onSuccess(result: CommonResponse?) = Unit
                        override fun onFail(code: Int, msg: String?) {
                            WKLogUtils.e("LiveVideoReceivingActivity refuse failed: $code $msg")
                        }
                    }
                )
                // needResp is false because the refuse request above already told the server; no
                // cancel request is sent as well.
                exitCalling(needResp = false)
            }
        }
    }

    /**
     * 初始化视图
     */
    fun initShowView() {
        WKLogUtils.d("trace ---- initShowView  callType: " + callType)
        if (callType == 1) {
            wkVBinding.llyAcceptBottom.visibility = View.VISIBLE
            if (LiveKitManagerV2.instance.acceptConfig == null) {
                wkVBinding.llyActions.visibility = View.GONE
                initUserInfo()
            } else {
                wkVBinding.llyActions.visibility = View.VISIBLE
            }
        } else {
            wkVBinding.llyCamera.visibility = View.GONE
            initUserInfo()
            if (LiveKitManagerV2.instance.acceptConfig == null) {
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "邀请你语音通话…"
                wkVBinding.targetRender.visibility = View.GONE
                wkVBinding.ivBtnAccept.setImageResource(R.mipmap.audio_call_accept)
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.llyAcceptBottom.visibility = View.VISIBLE
            } else {
                wkVBinding.llyActions.visibility = View.VISIBLE
                wkVBinding.llyAcceptBottom.visibility = View.GONE

                wkVBinding.llyHangUp.visibility = View.VISIBLE
                wkVBinding.llyCamera.visibility = View.GONE
            }
        }
    }

    /**
     * Fills the caller's name, avatar and blurred background from channelId and channelType
     * through the avatar URL helper.
     */
    fun initUserInfo() {
        wkVBinding.llyUserContainer.visibility = View.VISIBLE
        wkVBinding.blurLogo.visibility = View.VISIBLE
        wkVBinding.tvTargetName.text = channelName
        val url = WKConstants.getAvatarURL(channelId, channelType)
        GlideUtils.getInstance().showImgAsBitmap(
            this,
            url, wkVBinding.avatarView
        )
        GlideUtils.getInstance().showBlurImg(this, url, wkVBinding.blurLogo, 25, 4)
    }

    override fun initListener() {

        //缩小按钮
        SingleClickUtil.onSingleClick(wkVBinding.ivScope) {
            LiveKitManagerV2.instance.minimize(this)
        }
        //取消按钮
        SingleClickUtil.onSingleClick(wkVBinding.ivBtnCancel) {
            LiveKitModel.getInstance()
                .videoCallRefuse(roomName, object : IRequestResultListener<CommonResponse?> {
                    override fun onSuccess(result: CommonResponse?) {
                    }

                    override fun onFail(code: Int, msg: String?) {

                    }
                })
            exitCalling(false)
            GGVideoApplication.getInstance().stopRinging()
        }

        // Hangup records "user_hangup" as the exit reason before exitCalling, so the diagnostic
        // shows a user-ended call.
        SingleClickUtil.onSingleClick(wkVBinding.ivHangUp) {
            exitReason = "user_hangup"
            exitCalling()
            GGVideoApplication.getInstance().stopRinging()
        }

        SingleClickUtil.onSingleClick(wkVBinding.ivBtnAccept) {
            // Video calls need microphone and camera, voice calls only the microphone. The
            // rationale and explanation strings follow the same choice.
            val requiresCamera = callType == 1
            val permissions = when {
                requiresCamera -> listOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                )
                else -> listOf(Manifest.permission.RECORD_AUDIO)
            }
            val rationale = when {
                requiresCamera -> getString(R.string.video_call_permission_desc)
                else -> getString(R.string.audio_call_permission_desc)
            }
            WKPermissions.getInstance().checkPermissionsV2(
                object : WKPermissions.IPermissionResult {
                    override fun onResult(result: Boolean) {
                        // A denied permission leaves the screen ringing; hasAccept stays false, so
                        // the incoming timeout can still fire.
                        if (!result) return
                        hasAccept = true
                        // The accept reply carries the token; its listener joins the room.
                        LiveKitModel.getInstance().videoCallAccept(roomName, AcceptRoomListener(this@LiveVideoReceivingActivity))
                    }

                    override fun clickResult(isCancel: Boolean) {
                    }
                },
                this, rationale,
                String.format(
                    if (requiresCamera) getString(R.string.call_video_permissions_desc)
                    else getString(R.string.call_mic_permissions_desc),
                    getString(R.string.app_name),
                ),
                *permissions.toTypedArray(),
            )
        }

        //切换前后摄像头
        SingleClickUtil.onSingleClick(wkVBinding.ivCoverStatus) {
            // Switches cameras on the local participant's current local video track; nothing
            // happens before a participant exists or when it has no local video track.
            lifecycleScope.launch {
                val participant = localParticipant ?: return@launch
                (LiveKitManagerV2.instance.getVideoTrack(participant) as? LocalVideoTrack)?.switchCamera()
            }
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivMicStatus) {
            lifecycleScope.launch {
                val participant = localParticipant ?: return@launch
                // The new state is written to the manager's intent before it is applied. This
                // keeps the repair and transport-watchdog logic in line with the user's choice
                // even while the toggle is still in progress.
                val enabled = !participant.isMicrophoneEnabled()
                microphoneDesiredEnabled = enabled
                participant.setMicrophoneEnabled(enabled)
                syncActionStatusLater(200)
            }
        }
        SingleClickUtil.onSingleClick(wkVBinding.ivSpeakerStatus) {
            lifecycleScope.launch {
                // Inverts what the router reports as currently selected, not the stored flag, so
                // the toggle stays correct after the system changes the output device.
                speakerphoneDesiredEnabled = !isSpeakerphoneSelected()
                callAudioRouter.setSpeakerphone(speakerphoneDesiredEnabled)
                renderSpeakerState(speakerphoneDesiredEnabled)
            }
        }
        //是否开启摄像头
        SingleClickUtil.onSingleClick(wkVBinding.ivCameraStatus) {
            lifecycleScope.launch {
                val participant = localParticipant ?: return@launch
                // Flips the local camera; the button UI is refreshed 200 ms later from the
                // participant's actual state.
                participant.setCameraEnabled(!participant.isCameraEnabled())
                syncActionStatusLater(200)
            }
        }
        //点击隐藏按钮相关

        wkVBinding.llyFullTouch.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (wkVBinding.llyBtnsContainer.visibility == View.VISIBLE) {
                    wkVBinding.llyBtnsContainer.visibility = View.INVISIBLE
                } else {
                    wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
                }
            }
            view.onTouchEvent(event)
        }

    }

    /**
     * Creates the floating local preview once; later calls return while mineRender is set. first
     * asks for a delayed refresh of the button states after the renderer is initialised.
     */
    fun initFloatWindow(first: Boolean) {
        if (mineRender != null) return
        wkVBinding.mineRenderTouch.visibility = View.VISIBLE
        mineRender = wkVBinding.mineRender
        mineRender?.clipToOutline = true
        mineRender?.visibility = View.VISIBLE
        mineRender?.bringToFront()
        lifecycleScope.launch {
            val render = mineRender ?: return@launch
            room?.initVideoRenderer(render)
            if (first) syncActionStatusLater()
        }

        wkVBinding.mineRenderTouch.setOnClickListener {
            // Tapping the small window swaps which stream is full screen and rebinds both
            // renderers.
            showModal = if (showModal == 0) 1 else 0
            room?.let { currentRoom -> rebindForegroundVideoRenderers(currentRoom) }
        }
    }

    /**
     * 初始化本地视频数据
     */
    fun initLocalVideo(needPub: Boolean = true, firstPreview: Boolean = true) {
        val participant = room?.localParticipant
        localParticipant = participant
        if (participant == null) return
        lifecycleScope.launch {
            if (needPub) participant.setCameraEnabled(true)
            if (mineRender == null) initFloatWindow(firstPreview)
            room?.let { rebindForegroundVideoRenderers(it) }
            syncActionStatusLater()
        }
    }

    /**
     * Switches the screen from ringing to the accepted layout and stops the ringtone. The button
     * states are synced right away and again after the default 120 ms delay, so values that settle
     * late are still shown.
     */
    fun onAccept() {
        GGVideoApplication.getInstance().stopRinging()
        ensureLocalParticipantReady()
        wkVBinding.tvTargetStatus.visibility = View.GONE
        updateGroupParticipantStatus()
        //底部的按钮区域显示
        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
        if (callType == 1) {
            wkVBinding.llyUserContainer.visibility = View.GONE
            wkVBinding.llyBtnAccept.visibility = View.GONE
            wkVBinding.blurLogo.visibility = View.GONE
            // After accepting, the cancel button gets a click listener that calls exitCalling with
            // its default needResp, so the server gets a cancel request rather than a refuse.
            wkVBinding.ivBtnCancel.setOnClickListener {
                exitCalling()
            }
            wkVBinding.llyActions.visibility = View.VISIBLE
        } else {
            wkVBinding.targetRender.visibility = View.GONE
            wkVBinding.llyUserContainer.visibility = View.VISIBLE
            wkVBinding.blurLogo.visibility = View.VISIBLE
            wkVBinding.llyAcceptBottom.visibility = View.GONE
            wkVBinding.llyHangUp.visibility = View.VISIBLE
            wkVBinding.llyCamera.visibility = View.GONE
            wkVBinding.llyActions.visibility = View.VISIBLE
            // The voice-call action row is lifted 88 dp above the bottom, a value converted with
            // dp2px for the screen density.
            val layoutParams = wkVBinding.llyActions.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(
                layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.rightMargin, AndroidUtilities.dp2px(applicationContext,88f)
            )
            wkVBinding.llyActions.layoutParams = layoutParams
        }
        lifecycleScope.launch {
            if (ensureLocalParticipantReady()) {
                if (isRestoredLaunch) {
                    syncActionStatus()
                    syncActionStatusLater()
                } else {
                    syncActionStatus()
                    syncActionStatusLater()
                }
            }
        }
    }

    /**
     * Shows the live-call layout and the call timer. The duration ticker is started on the Default
     * dispatcher, and each tick posts its text back to the Main dispatcher because views must only
     * be changed on the UI thread.
     */
    fun onLiving() {
        wkVBinding.ivScope.visibility = View.VISIBLE
        if (callType == 1) {
            wkVBinding.blurLogo.visibility = View.GONE
            wkVBinding.llyUserContainer.visibility = View.GONE
            wkVBinding.ivCoverStatus.visibility = View.VISIBLE
        } else {
            if (LiveKitManagerV2.instance.acceptConfig == null) {
                wkVBinding.llyActions.visibility = View.GONE
                wkVBinding.llyHangUp.visibility = View.GONE
            } else {
                wkVBinding.llyHangUp.visibility = View.VISIBLE
                wkVBinding.llyActions.visibility = View.VISIBLE
                val layoutParams = wkVBinding.llyActions.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(
                    layoutParams.leftMargin, layoutParams.topMargin,
                    layoutParams.rightMargin, AndroidUtilities.dp2px(applicationContext,88f)
                )
                wkVBinding.llyActions.layoutParams = layoutParams
            }
        }
        wkVBinding.tvTargetStatus.visibility = View.GONE
        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
        wkVBinding.llyActions.visibility = View.VISIBLE
        wkVBinding.tvCallTime.visibility = View.VISIBLE
        syncActionStatus()
        // Starts the manager's duration ticker; each call to onLiving launches another coroutine
        // that calls it.
        lifecycleScope.launch(Dispatchers.Default) {
            LiveKitManagerV2.instance.startDurationTicker { duration ->
                lifecycleScope.launch(Dispatchers.Main) {
                    wkVBinding.tvCallTime.text = duration
                }
            }
        }
    }

    /**
     * Replaces any earlier collector. The room is read once at launch, so events are always
     * handled together with the room that produced them, and recovery restarts collection after
     * swapping rooms.
     */
    fun collectEvents(first: Boolean) {
        roomEventsJob?.cancel()
        roomEventsJob = lifecycleScope.launch {
            val currentRoom = room ?: return@launch
            // Connected runs one-time setup, and Reconnected restores audio. Voice calls also wait
            // for audio when a participant joins. A subscribed video track is rendered; any other
            // subscribed track counts as remote audio and marks media connected. Data messages may
            // be repair requests, and disconnect exits without a cancel request.
            currentRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Connected -> handleRoomConnected()
                    is RoomEvent.Reconnected -> restoreAudioAfterReconnect()
                    is RoomEvent.ParticipantConnected -> {
                        updateGroupParticipantStatus()
                        // Only voice calls wait for remote audio on participant join; video calls
                        // go live when a track is subscribed.
                        if (callType == 2) waitForRemoteAudio(currentRoom)
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        updateGroupParticipantStatus()
                        participantDisconnectedAt = SystemClock.elapsedRealtime()
                    }
                    is RoomEvent.TrackSubscribed -> {
                        val track = event.track
                        if (track is VideoTrack) {
                            showRemoteVideo(event.participant, track)
                        } else {
                            // Any non-video subscribed track is taken as remote audio; the policy
                            // records it before media is marked connected.
                            mediaReadinessPolicy.onRemoteAudioSubscribed()
                            handlePeerMediaConnected()
                        }
                    }
                    is RoomEvent.DataReceived -> handlePeerMicrophoneRepairRequest(currentRoom, event)
                    is RoomEvent.Disconnected -> exitCalling(false)
                    else -> Unit
                }
            }
        }
    }

    /**
     * One-time setup after a room reaches CONNECTED. It starts the transport monitor, binds audio
     * and picks or restores the output, then starts the peer heartbeat and publishes the
     * microphone. Finally it sets up video or turns the camera off for voice calls.
     * roomConnectedHandled keeps a repeated Connected event, or the direct call after
     * connect2Room, from doing it twice.
     */
    private fun handleRoomConnected() {
        if (roomConnectedHandled) return
        val currentRoom = room ?: return
        if (currentRoom.state != Room.State.CONNECTED) return
        roomConnectedHandled = true
        room?.let(::startTransportMonitor)
        callAudioRouter.bind(room)
        // During a replacement join the output captured before the swap is restored, so the user's
        // speaker or earpiece choice survives recovery.
        if (preserveSelectedOutputOnConnect) callAudioRouter.restoreSelection()
        else callAudioRouter.selectPreferredOutput()
        LiveKitManagerV2.instance.startPeerHeartbeat()
        publishMicrophone()
        if (
            callType == 2 &&
            LiveKitManagerV2.instance.targetParticipant != null
        ) {
            // For voice calls, the remote-audio wait starts only when the manager already has a
            // target participant; otherwise the ParticipantConnected event starts it later.
            waitForRemoteAudio(room)
        }

        if (callType == 1) {
            initLocalVideo()
            room?.initVideoRenderer(wkVBinding.targetRender)
            initTargetRender()
        } else {
            lifecycleScope.launch {
                //语音通话关闭摄像头
                localParticipant?.setCameraEnabled(false)
                syncActionStatusLater(200)
            }
        }

        LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
        // Stores what the router actually selected, so the stored flag matches what the router
        // reports.
        speakerphoneDesiredEnabled = isSpeakerphoneSelected()
    }

    /**
     * Publishes the microphone through the retrier on the current CONNECTED room. The retrier
     * keeps trying while the room is connected and still current. A pending reconnect skips
     * publishing, because restoreAudioAfterReconnect's job will call this again once it clears the
     * flag.
     */
    private fun publishMicrophone() {
        val currentRoom = room ?: return
        if (microphoneReconnectPending || currentRoom.state != Room.State.CONNECTED) return
        val participant = currentRoom.localParticipant.also { localParticipant = it }
        lifecycleScope.launch {
            when (
                microphonePublishRetrier.publish(
                    { participant.setMicrophoneEnabled(true) },
                    { currentRoom.state == Room.State.CONNECTED },
                    { !isExiting && room === currentRoom },
                )
            ) {
                MicrophonePublishResult.PUBLISHED -> {
                    // The failure flag is only cleared if no replacement room has taken over
                    // during the retries.
                    if (room === currentRoom) {
                        microphoneOperationFailed = false
                    }
                    Log.i("LianyuCall", "callee microphone published")
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.instance.roomName,
                        "microphone_published",
                        "connected",
                    )
                }
                MicrophonePublishResult.FAILED -> {
                    if (room === currentRoom) microphoneOperationFailed = true
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.instance.roomName,
                        "microphone_publish_failed",
                        "connected",
                        "publish_failed",
                    )
                    // On final failure the user is told the other side may not hear them, and the
                    // mic button is refreshed so it shows the real state.
                    WKToastUtils.getInstance().showToast("麦克风未能开启，对方可能听不到你说话")
                }
                else -> Unit
            }
            // Runs for every outcome, including the ignored ones, so the mic button always ends up
            // showing the participant's real state.
            syncActionStatusLater(200)
        }
    }

    /**
     * Answers a peer's request to repair our microphone, only for one-to-one voice calls on the
     * current connected room with exactly one remote participant. It also requires the mic to be
     * wanted and no reconnect to be pending.
     */
    private fun handlePeerMicrophoneRepairRequest(
        expectedRoom: Room,
        event: RoomEvent.DataReceived,
    ) {
        val instance = LiveKitManagerV2.instance
        if (!CallAudioRepairProtocol.isRepairRequest(event.topic, event.data)) return
        if (
            callType != 2 ||
            channelType == WKChannelType.GROUP ||
            room !== expectedRoom ||
            instance.room !== expectedRoom ||
            expectedRoom.remoteParticipants.size != 1 ||
            !microphoneDesiredEnabled ||
            microphoneReconnectPending ||
            expectedRoom.state != Room.State.CONNECTED
        ) return
        val target = instance.targetParticipant ?: return
        val participant = event.participant
        val targetIdentity = participant?.identity
        val selectedIdentity = target.identity
        // The sender must be the manager's target. If either identity is null, they match only
        // when both are null.
        val isSelectedParticipant = if (targetIdentity == null || selectedIdentity == null) {
            targetIdentity == null && selectedIdentity == null
        } else {
            targetIdentity == selectedIdentity
        }
        if (!isSelectedParticipant) return
        // Once the response budget is used up, further requests are ignored without a reply.
        if (!peerRepairResponseBudget.tryAcquire()) return
        lifecycleScope.launch {
            // When the intent is enabled, the microphone is republished within the lifecycle
            // timeout and must be confirmed afterwards; a timeout or no operation counts as
            // unavailable. Otherwise it counts as available when already confirmed, or in the
            // accepted state with intent revision still 0L, when ensuring the microphone succeeds.
            val microphoneAvailable = if (instance.microphoneIntent.enabled) {
                kotlinx.coroutines.withTimeoutOrNull(instance.stabilityPolicy.lifecycleTimeoutMs) {
                    val operation = instance.publishMicrophoneIntentIfCurrent(expectedRoom)
                        ?: return@withTimeoutOrNull false
                    operation.await() && instance.isMicrophoneIntentConfirmed()
                } ?: false
            } else {
                instance.isMicrophoneIntentConfirmed() ||
                    (
                        instance.isAcceptedState &&
                            instance.microphoneIntent.revision == 0L &&
                            instance.ensureMicrophoneIntentIfCurrent(
                                expectedRoom,
                                microphone = true,
                            )?.await() == true
                    )
            }
            // The peer gets a best-effort repair reply whether or not the microphone came back;
            // the outcome only changes the diagnostic.
            instance.sendPeerRepairBestEffort()
            RtcDiagnostics.report(
                applicationContext,
                instance.roomName,
                if (microphoneAvailable) "peer_microphone_repair_available"
                else "peer_microphone_repair_microphone_unavailable",
                if (microphoneAvailable) "connected" else "reconnecting",
                "peer_requested",
            )
        }
    }

    /**
     * Marks remote media as connected and switches to the live layout. Voice calls require a
     * CONNECTED room. The call start time is set only once, so later reconnects do not restart the
     * duration.
     */
    private fun handlePeerMediaConnected() {
        if (callType == 2 && room?.state != Room.State.CONNECTED)
            return
        hasRemoteParticipantJoined = true
        participantDisconnectedAt = 0L
        if (LiveKitManagerV2.instance.startTimeMillis == 0L)
            LiveKitManagerV2.instance.startTimeMillis = System.currentTimeMillis()
        onLiving()
        GGVideoApplication.getInstance().stopRinging()
    }

    /**
     * Waits for remote audio only while this room is the current one. If the policy already says
     * MARK_CONNECTED the call goes live at once. Otherwise one wait job shows a joining status
     * and, after audioWaitMs, asks the policy again. REQUEST_RECOVERY then only changes the status
     * text for groups, while one-to-one calls start transport recovery with a peer repair first.
     */
    private fun waitForRemoteAudio(expectedRoom: Room? = room) {
        if (expectedRoom == null) return
        if (isExiting || room !== expectedRoom ||
            LiveKitManagerV2.instance.room !== expectedRoom
        ) return
        if (
            mediaReadinessPolicy.onPeerConnected(SystemClock.elapsedRealtime()) ==
            CallMediaReadinessAction.MARK_CONNECTED
        ) {
            handlePeerMediaConnected()
            return
        }
        // An active wait is not restarted, so repeated participant events do not push the deadline
        // back.
        if (mediaReadinessJob?.isActive == true) return
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "对方已加入，正在建立语音…"
        mediaReadinessJob = lifecycleScope.launch {
            delay(LiveKitManagerV2.instance.stabilityPolicy.audioWaitMs)
            if (
                !isExiting &&
                room === expectedRoom &&
                LiveKitManagerV2.instance.room === expectedRoom &&
                mediaReadinessPolicy.evaluate(SystemClock.elapsedRealtime()) ==
                CallMediaReadinessAction.REQUEST_RECOVERY
            ) {
                // Group calls never replace the room here; they only report and keep waiting.
                if (channelType == WKChannelType.GROUP) {
                    wkVBinding.tvTargetStatus.text = "群语音链路不稳定，正在等待连接…"
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.instance.roomName,
                        "media_transport_recovery",
                        "reconnecting",
                        "group_call_waiting_for_peer",
                    )
                    return@launch
                }
                RtcDiagnostics.report(
                    applicationContext,
                    LiveKitManagerV2.instance.roomName,
                    "remote_audio_timeout",
                    "reconnecting",
                    "subscriber_transport_unavailable",
                )
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "语音链路不稳定，正在恢复…"
                recoverAudioTransport(expectedRoom, repairPeer = true)
            }
        }
    }

    /**
     * Tries to bring back audio for a one-to-one voice call whose media stalled. It first asks the
     * peer to repair its microphone while keeping the room, then makes budgeted attempts that
     * replace and rejoin the room with the stored call token. If every attempt fails while this
     * room is still current, it exits.
     */
    private suspend fun recoverAudioTransport(
        failedRoom: Room,
        repairPeer: Boolean = true,
    ) {
        val instance = LiveKitManagerV2.instance
        if (
            isExiting ||
            callType != 2 ||
            channelType == WKChannelType.GROUP ||
            room !== failedRoom ||
            instance.room !== failedRoom
        ) return
        val token = instance.activeCallToken()
        // Without a call token a replacement room cannot join, so the call ends at once.
        if (token.isNullOrBlank()) {
            RtcDiagnostics.report(
                applicationContext,
                instance.roomName,
                "media_recovery_exhausted",
                "disconnected",
                "missing_call_token",
            )
            exitCalling()
            return
        }
        val budget = instance.recoveryBudget
        // When the shared recovery budget refuses to begin, this call returns without doing
        // anything.
        if (!budget.begin()) return
        // Drops the reference so waitForRemoteAudio can arm a fresh wait after recovery.
        mediaReadinessJob = null
        var recoveryRoom = failedRoom
        try {
            // The cheaper step comes first: while the room is still CONNECTED and the policy is
            // enabled, the peer is asked to repair. If its audio then shows up, the existing room
            // is kept and no rejoin happens.
            if (
                repairPeer &&
                failedRoom.state == Room.State.CONNECTED &&
                instance.stabilityPolicy.enabled
            ) {
                requestPeerMicrophoneRepair(failedRoom)
                if (isExiting || room !== recoveryRoom || instance.room !== recoveryRoom) return
                if (awaitRemoteAudioAfterPeerRepair(recoveryRoom)) {
                    mediaReadinessPolicy.onRemoteAudioSubscribed()
                    handlePeerMediaConnected()
                    RtcDiagnostics.report(
                        applicationContext,
                        instance.roomName,
                        "peer_microphone_repair_restored_audio",
                        "connected",
                        "kept_existing_room",
                    )
                    return
                }
            }
            // Each round replaces the room, as long as this screen and the manager still point at
            // the room being recovered and the budget grants another attempt.
            while (
                !isExiting &&
                room === recoveryRoom &&
                instance.room === recoveryRoom &&
                budget.nextAttempt()
            ) {
                RtcDiagnostics.report(
                    applicationContext,
                    instance.roomName,
                    "media_transport_recovery",
                    "reconnecting",
                    "bounded_full_room_rejoin",
                    "attempt=${budget.used};policy=${instance.stabilityPolicy.revision}",
                )
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "语音连接正在恢复…"
                // Before the swap, the current output is saved for the new room.
                // handleRoomConnected is allowed to run again, and the event collector and monitor
                // are stopped because they are bound to the old room.
                callAudioRouter.captureSelection()
                preserveSelectedOutputOnConnect = true
                roomConnectedHandled = false
                roomEventsJob?.cancel()
                transportMonitorJob?.cancel()
                // A null replacement ends the loop; room is unchanged then, so the exhausted
                // branch below runs.
                val replacement = instance.replaceRoomForMediaRecovery(
                    applicationContext,
                    recoveryRoom,
                ) ?: break
                room = replacement
                localParticipant = replacement.localParticipant
                // Bumping the generation makes any reconnect job started for the old room stop,
                // and clearing pending lets the new room publish its microphone.
                microphoneReconnectGeneration += 1
                microphoneReconnectPending = false
                collectEvents(false)
                try {
                    // Joins the replacement under the policy's connect timeout. Success returns at
                    // once; remote audio readiness is then left to the events of the new
                    // collector.
                    connectCallRoom(
                        room = replacement,
                        url = WKApiConfig.rtcUrl,
                        token = token,
                        timeoutMs = instance.stabilityPolicy.connectTimeoutMs,
                    )
                    if (isExiting || room !== replacement || instance.room !== replacement) return
                    handleRoomConnected()
                    RtcDiagnostics.report(
                        applicationContext,
                        instance.roomName,
                        "media_transport_rejoin",
                        "connected",
                        "replacement_transport_connected_waiting_for_audio",
                    )
                    return
                } catch (e: TimeoutCancellationException) {
                    recoveryRoom = replacement
                    RtcDiagnostics.report(
                        applicationContext,
                        instance.roomName,
                        "media_transport_recovery_failed",
                        "reconnecting",
                        "replacement_connect_timeout",
                    )
                } catch (e: CancellationException) {
                    // Real coroutine cancellation, such as during exit, is passed on instead of
                    // being counted as a failed attempt.
                    throw e
                } catch (e: Exception) {
                    recoveryRoom = replacement
                    RtcDiagnostics.report(
                        applicationContext,
                        instance.roomName,
                        "media_transport_recovery_failed",
                        "reconnecting",
                        e.javaClass.simpleName,
                    )
                }
            }
            // Reports exhaustion and exits only if this screen still owns the room; if something
            // else took over, it leaves quietly.
            if (!isExiting && room === recoveryRoom && instance.room === recoveryRoom) {
                RtcDiagnostics.report(
                    applicationContext,
                    instance.roomName,
                    "media_recovery_exhausted",
                    "disconnected",
                    "bounded_attempts_exhausted",
                )
                WKToastUtils.getInstance().showToast("通话连接未能恢复，请稍后再试")
                exitCalling()
            }
        } finally {
            preserveSelectedOutputOnConnect = false
            budget.finish()
        }
    }

    /**
     * Per-second watchdog for one-to-one voice calls on one room; it stops as soon as the room is
     * replaced or exit begins. A transport timeout, stalled local capture or sending, stalled
     * remote playout, or stalled received packets each start recovery and end the monitor.
     * Recovery is launched in its own coroutine because recoverAudioTransport cancels
     * transportMonitorJob, which is this coroutine.
     */
    private fun startTransportMonitor(expectedRoom: Room) {
        if (
            callType != 2 ||
            channelType == WKChannelType.GROUP
        ) return
        transportMonitorJob?.cancel()
        val instance = LiveKitManagerV2.instance
        val policy = instance.stabilityPolicy
        val watchdog = CallTransportWatchdog(policy.reconnectTimeoutMs)
        val audioPacketWatchdog = CallAudioPacketWatchdog()
        val captureWatchdog = CallAudioFlowWatchdog()
        val senderWatchdog = CallAudioFlowWatchdog()
        val playoutWatchdog = CallAudioFlowWatchdog()
        val diagnostics = CallMediaDiagnostics()
        transportMonitorJob = lifecycleScope.launch {
            var nextMediaSampleAt = 0L
            while (
                isActive &&
                !isExiting &&
                room === expectedRoom &&
                instance.room === expectedRoom
            ) {
                delay(1_000)
                val now = SystemClock.elapsedRealtime()
                val connected = expectedRoom.state == Room.State.CONNECTED
                // While disconnected, the audio watchdogs are reset, so counters that freeze
                // during an outage are not later read as a stall.
                if (!connected) {
                    audioPacketWatchdog.reset()
                    captureWatchdog.reset()
                    senderWatchdog.reset()
                    playoutWatchdog.reset()
                }
                if (
                    policy.enabled &&
                    watchdog.timedOut(connected, now) &&
                    !instance.recoveryBudget.isActive
                ) {
                    RtcDiagnostics.report(
                        applicationContext,
                        instance.roomName,
                        "transport_reconnect_timeout",
                        "reconnecting",
                        "primary_transport_unavailable",
                    )
                    lifecycleScope.launch { recoverAudioTransport(expectedRoom) }
                    return@launch
                }
                // Media stats are sampled every 5,000 ms while connected. nextMediaSampleAt starts
                // at 0, so the first connected tick samples right away.
                if (connected && now - nextMediaSampleAt >= 5_000) {
                    nextMediaSampleAt = now
                    try {
                        val sample = diagnostics.sample(
                            applicationContext,
                            instance.roomName,
                            expectedRoom,
                            now,
                            { !isExiting && room === expectedRoom && instance.room === expectedRoom },
                        )
                        // Sampling is a suspend call; the screen may have exited or swapped rooms
                        // meanwhile, so the result is dropped in that case.
                        if (isExiting || room !== expectedRoom || instance.room !== expectedRoom) {
                            return@launch
                        }
                        if (policy.enabled && !instance.recoveryBudget.isActive) {
                            val activeFlows = diagnostics.audioFlows
                            val flowNow = SystemClock.elapsedRealtime()
                            // Checked in order, so only the first stalled flow is reported. When
                            // the user has muted the mic, capture and send get null instead of
                            // their counters, so a muted mic is not treated as a stalled flow.
                            val flowReason = when {
                                captureWatchdog.observe(
                                    activeFlows.capture.takeIf { microphoneDesiredEnabled },
                                    flowNow,
                                ) -> "local_audio_capture_stalled"
                                senderWatchdog.observe(
                                    activeFlows.sender.takeIf { microphoneDesiredEnabled },
                                    flowNow,
                                ) -> "local_audio_send_stalled"
                                playoutWatchdog.observe(
                                    activeFlows.playout,
                                    flowNow,
                                ) -> "remote_audio_playout_stalled"
                                else -> null
                            }
                            if (flowReason != null) {
                                RtcDiagnostics.report(
                                    applicationContext,
                                    instance.roomName,
                                    flowReason,
                                    "reconnecting",
                                    "audio_flow_no_progress",
                                    "capture_s=${activeFlows.capture?.value};" +
                                        "tx_packets=${activeFlows.sender?.value};" +
                                        "playout_s=${activeFlows.playout?.value};" +
                                        "window_ms=20000",
                                )
                                lifecycleScope.launch {
                                    recoverAudioTransport(expectedRoom, repairPeer = false)
                                }
                                return@launch
                            }
                        }
                        if (policy.enabled && !instance.recoveryBudget.isActive) {
                            val audioStalled =
                                audioPacketWatchdog.observe(sample, SystemClock.elapsedRealtime())
                            if (audioStalled) {
                                RtcDiagnostics.report(
                                    applicationContext,
                                    instance.roomName,
                                    "remote_audio_packets_stalled",
                                    "reconnecting",
                                    "rx_packets_no_progress",
                                    "packets=${sample?.packets};window_ms=20000",
                                )
                                lifecycleScope.launch {
                                    recoverAudioTransport(expectedRoom, repairPeer = false)
                                }
                                return@launch
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        audioPacketWatchdog.reset()
                        captureWatchdog.reset()
                        senderWatchdog.reset()
                        playoutWatchdog.reset()
                    }
                }
            }
        }
    }

    /**
     * Sends one repair request to the single remote peer of a one-to-one voice call, limited by
     * the request budget. It waits at most peerRepairTimeoutMs for the send. Send failures are
     * logged, while cancellation is passed on.
     */
    private suspend fun requestPeerMicrophoneRepair(expectedRoom: Room) {
        val instance = LiveKitManagerV2.instance
        if (
            callType != 2 ||
            channelType == WKChannelType.GROUP ||
            room !== expectedRoom ||
            instance.room !== expectedRoom ||
            expectedRoom.remoteParticipants.size != 1 ||
            !peerRepairRequestBudget.tryAcquire()
        ) return
        try {
            val result = sendPeerRepairBestEffort(instance.stabilityPolicy.peerRepairTimeoutMs) {
                expectedRoom.localParticipant.publishData(
                    CallAudioRepairProtocol.requestPayload,
                    topic = CallAudioRepairProtocol.TOPIC,
                )
            }
            RtcDiagnostics.report(
                applicationContext,
                instance.roomName,
                if (result) "peer_microphone_repair_requested"
                else "peer_microphone_repair_send_failed",
                "reconnecting",
                "remote_audio_unavailable",
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("LianyuCall", "peer microphone repair request failed", e)
        }
    }

    /**
     * Waits until the manager reports the selected peer both present (first of the pair) and with
     * audio subscribed (second). The wait stops early once exit begins or the room changes.
     */
    private suspend fun awaitRemoteAudioAfterPeerRepair(expectedRoom: Room): Boolean {
        val instance = LiveKitManagerV2.instance
        return awaitPeerAudioReadiness(
            shouldContinue = {
                !isExiting && room === expectedRoom && instance.room === expectedRoom
            },
            isReady = {
                val selectedPeerState = instance.selectedPeerAudioReadiness(instance.roomName)
                PeerAudioReadinessState(
                    peerPresent = selectedPeerState.first,
                    remoteAudioSubscribed = selectedPeerState.second,
                ).let { it.peerPresent && it.remoteAudioSubscribed }
            },
        )
    }

    /**
     * Used when an accepted call is reopened. Video calls go live at once. A voice call whose
     * target already has an audio track is marked connected; one with a target but no audio yet
     * waits for it; with no target it waits for events.
     */
    private fun restoreAudioReadinessOrVideoCall() {
        if (callType != 2) {
            onLiving()
            return
        }
        val target = LiveKitManagerV2.instance.targetParticipant
        if (target != null && LiveKitManagerV2.instance.getAudioTrack(target) != null) {
            mediaReadinessPolicy.onRemoteAudioSubscribed()
            handlePeerMediaConnected()
        } else if (target != null) {
            waitForRemoteAudio()
        }
    }

    private fun updateGroupParticipantStatus() {
        if (channelType != WKChannelType.GROUP || callType != 2) return
        // One is added for the local user; for example, 2 remote participants show as 3 online.
        val size = (room?.remoteParticipants?.size ?: 0) + 1
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "群语音 · ${size}人在线"
    }

    /**
     * Sets up video rendering for a video call on the current room, creating the floating window
     * first if needed.
     */
    private fun initTargetRender() {
        val currentRoom = room ?: return
        if (callType == 1 && !isExiting && LiveKitManagerV2.instance.room === currentRoom) {
            if (mineRender == null) initFloatWindow(false)
            rebindForegroundVideoRenderers(currentRoom)
        }
    }

    /**
     * Renders remote video only if the participant is still in the current room, matched by sid.
     * Bindings are rebuilt from the room's tracks rather than from the subscribed track passed in.
     */
    private fun showRemoteVideo(participant: Participant, subscribedTrack: VideoTrack? = null) {
        val currentRoom = room ?: return
        if (isExiting || LiveKitManagerV2.instance.room !== currentRoom) return
        if (currentRoom.remoteParticipants.values.none { it.sid == participant.sid }) return
        targetParticipant = participant
        if (mineRender == null) initFloatWindow(true)
        rebindForegroundVideoRenderers(currentRoom)
    }

    /**
     * Performs the first join after accept. It needs the manager's acceptConfig and an unchanged
     * room, and never runs twice at once. Connect attempts rotate through the RTC endpoints and
     * report each failure. A final timeout in a one-to-one voice call goes into transport
     * recovery; any other failure exits with a message.
     */
    fun connect2Room() {
        if (initialConnectionJob?.isActive == true || isExiting) return
        val instance = LiveKitManagerV2.instance
        val acceptConfig = instance.acceptConfig ?: return
        val firstRoom = room ?: return
        if (instance.room !== firstRoom) return
        val callName: String = acceptConfig.roomName
        ownedRoomName = callName
        initialConnectionJob = lifecycleScope.launch {
            try {
                val endpoints = callRtcEndpoints(WKApiConfig.rtcUrl)
                var endpointIndex = 0
                RtcDiagnostics.report(
                    applicationContext,
                    callName,
                    "connect_start",
                    "connecting",
                    "",
                    "role=callee;host=" + Uri.parse(endpoints.first()).host,
                )
                initialConnection.connect(
                    firstRoom,
                    instance.stabilityPolicy.connectTimeoutMs,
                    { _ -> !isExiting && instance.roomName == callName },
                    { target -> target.connect(endpoints[endpointIndex], acceptConfig.token) },
                    { target ->
                        endpointIndex = (endpointIndex + 1) % endpoints.size
                        target
                    },
                    { error, willRetry ->
                        RtcDiagnostics.report(
                            applicationContext,
                            callName,
                            "connect_attempt_failed",
                            if (willRetry) "connecting" else "disconnected",
                            error.javaClass.simpleName,
                            "role=callee;host=" + Uri.parse(endpoints[endpointIndex]).host,
                        )
                    },
                )
                // Checked again after the suspend, because the screen may have exited or the room
                // may have been replaced while connecting.
                if (isExiting || instance.room !== room || instance.roomName != callName) return@launch
                handleRoomConnected()
            } catch (e: TimeoutCancellationException) {
                if (isExiting || instance.room !== room || instance.roomName != callName) return@launch
                RtcDiagnostics.report(
                    applicationContext,
                    callName,
                    "initial_transport_timeout",
                    "disconnected",
                    "initial_join_deadline",
                )
                if (callType == 2 && channelType != WKChannelType.GROUP) {
                    room?.let { recoverAudioTransport(it, repairPeer = false) }
                } else {
                    exitReason = "initial_connect_timeout"
                    WKToastUtils.getInstance().showToast("通话连接超时，请稍后再试")
                    exitCalling()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (isExiting || instance.room !== room || instance.roomName != callName) return@launch
                exitReason = "initial_connect_failed"
                RtcDiagnostics.report(
                    applicationContext,
                    callName,
                    "connect_failed",
                    "disconnected",
                    "initial_join_exhausted",
                    "role=callee;errors=" + callFailureClasses(e),
                )
                WKToastUtils.getInstance().showToast(
                    if (e is SecurityException) "通话权限不可用，请检查麦克风或相机权限"
                    else "通话连接失败，请稍后重试"
                )
                exitCalling()
            }
        }
    }

    /**
     * Ends the call. If this screen's room is no longer the manager's room, it only finishes
     * itself and leaves the manager's current call alone. Otherwise it runs once. When needResp is
     * set and a room name is known, it sends a cancel request and finishes on the reply, or after
     * CANCEL_REQUEST_TIMEOUT_MS, whichever comes first.
     */
    fun exitCalling(needResp: Boolean = true) {
        val instance = LiveKitManagerV2.instance
        val currentRoom = room
        if (currentRoom != null && instance.room !== currentRoom) {
            isExiting = true
            finishExitCalling()
            return
        }
        if (isExiting) return
        isExiting = true
        initialConnectionJob?.cancel()
        incomingTimeoutJob?.cancel()
        releaseRender()
        val callName = ownedRoomName.ifEmpty { instance.acceptConfig?.roomName ?: "" }
        RtcDiagnostics.report(
            applicationContext,
            callName,
            "call_exit",
            "disconnecting",
            exitReason,
        )
        if (needResp && callName.isNotEmpty()) {
            val startTimeMillis = LiveKitManagerV2.instance.startTimeMillis
            // A duration is reported only once remote media was confirmed and a start time was
            // set. For example, a start 90,000 ms ago reports connected with 90,000 ms, and an
            // unanswered call reports false and 0.
            val connected = hasRemoteParticipantJoined && startTimeMillis > 0L
            val duration = if (connected) System.currentTimeMillis() - startTimeMillis else 0L
            LiveKitModel.getInstance().videoCallCancel(
                callName, "", connected, duration,
                object : IRequestResultListener<CommonResponse> {
                    override fun onSuccess(result: CommonResponse?) {
                        runOnUiThread { finishExitCalling() }
                    }

                    override fun onFail(code: Int, msg: String?) {
                        WKLogUtils.e("LiveVideoReceivingActivity cancel failed: $code $msg")
                        runOnUiThread { finishExitCalling() }
                    }
                }
            )
            // Fallback so a slow or lost cancel request cannot keep the screen open;
            // exitCleanupStarted makes the later of the two calls do nothing.
            wkVBinding.root.postDelayed({ finishExitCalling() }, CANCEL_REQUEST_TIMEOUT_MS)
            return
        }
        finishExitCalling()
    }

    /**
     * Final teardown. It cancels every job, asks the manager to exit only if this room is still
     * its current room, and then cancels lifecycleScope so nothing launched later in it runs.
     * Clearing room before finish makes later room checks fail.
     */
    private fun finishExitCalling() {
        if (exitCleanupStarted) return
        exitCleanupStarted = true
        mediaReadinessJob?.cancel()
        roomEventsJob?.cancel()
        transportMonitorJob?.cancel()
        initialConnectionJob?.cancel()
        room?.let { currentRoom ->
            LiveKitManagerV2.instance.exitCallingIfCurrent(applicationContext, currentRoom)
        }
        lifecycleScope.cancel()
        room = null
        finish()
    }

    /**
     * Detaches both tracks from both views, clears their last frames and drops the references. A
     * later initFloatWindow can then create the preview again.
     */
    fun releaseRender() {
        mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
        targetVideoTrack?.removeRenderer(wkVBinding.targetRender)
        mineRender?.let { render ->
            mineVideoTrack?.removeRenderer(render)
            targetVideoTrack?.removeRenderer(render)
            render.clearImage()
        }
        wkVBinding.targetRender.clearImage()
        mineRender = null
        mineVideoTrack = null
        targetVideoTrack = null
    }

    override fun scrollToFinishActivity() {
        // The swipe-to-close gesture minimizes the call instead of ending it.
        LiveKitManagerV2.instance.minimize(this)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only an accepted, live call is minimized on leaving. isMinimized then keeps onDestroy from
        // ending it.
        if (isFinishing || isExiting || LiveKitManagerV2.instance.acceptConfig == null) {
            return
        }
        // Starts the keep-alive service and shows the in-app bubble once the call is marked
        // minimized.
        LiveKitManagerV2.instance.isMinimized = true
        LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
        InAppCallBubble.showWhenPossible()
    }

    override fun onPause() {
        val instance = LiveKitManagerV2.instance
        // Starts the keep-alive service when an accepted call on the current room leaves the
        // foreground, so it keeps running behind other screens.
        if (!isFinishing && !isExiting && room != null && room === instance.room &&
            instance.acceptConfig != null
        ) {
            instance.startKeepLiveService(applicationContext)
        }
        super.onPause()
    }

    override fun onDestroy() {
        callAudioRouter.release()
        releaseRender()
        super.onDestroy()
        // The call ends here only when the destroy is not due to a configuration change, the call
        // is not minimized and exit has not already started.
        if (!isChangingConfigurations && !LiveKitManagerV2.instance.isMinimized && !isExiting) {
            exitCalling()
        }
        releaseRender()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WKLogUtils.d("trace : onDestroy  isMinimized " + LiveKitManagerV2.instance.isMinimized)
    }

    /**
     * Fills localParticipant from the current room if it is missing; false means there is no room
     * to take it from.
     */
    private fun ensureLocalParticipantReady(): Boolean {
        val currentRoom = room ?: return false
        if (localParticipant == null) {
            localParticipant = currentRoom.localParticipant
        }
        return localParticipant != null
    }

    /**
     * Refreshes the mic, camera and speaker buttons from the participant's and router's actual
     * state rather than from stored flags.
     */
    private fun syncActionStatus() {
        if (!ensureLocalParticipantReady()) return
        renderMicState(localParticipant?.isMicrophoneEnabled() ?: false)
        renderCameraState(localParticipant?.isCameraEnabled() ?: false)
        renderSpeakerState(isSpeakerphoneSelected())
    }

    /**
     * Delayed refresh for states that LiveKit or the router update after the triggering call
     * returns; the default wait is 120 ms.
     */
    private fun syncActionStatusLater(delayMs: Long = 120) {
        lifecycleScope.launch {
            delay(delayMs)
            syncActionStatus()
        }
    }

    private fun renderMicState(open: Boolean) {
        // isSelected is the inverse of on, so the selected drawable shows the off state; the
        // speaker and camera renderers use the same convention.
        wkVBinding.ivMicStatus.isSelected = !open
        wkVBinding.tvMicStatus.text = if (open) "麦克风已开" else "麦克风已关"
    }

    private fun renderSpeakerState(open: Boolean) {
        wkVBinding.ivSpeakerStatus.isSelected = !open
        wkVBinding.tvSpeakerStatus.text = if (open) "扬声器已开" else "扬声器已关"
    }

    /**
     * Besides the button, this toggles the view carrying the local camera: the small window when
     * showModal is 0. When showModal is 1 the full-screen view is toggled instead, and the small
     * window is only made visible, never hidden.
     */
    private fun renderCameraState(open: Boolean) {
        wkVBinding.ivCameraStatus.isSelected = !open
        wkVBinding.tvCameraStatus.text = if (open) "摄像头已开" else "摄像头已关"
        if (open) {
            if (showModal == 0) {
                mineRender?.visibility = View.VISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.VISIBLE
                mineRender?.visibility = View.VISIBLE
            }
        } else {
            if (showModal == 0) {
                mineRender?.visibility = View.INVISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.INVISIBLE
            }
        }
    }

    private fun isSpeakerphoneSelected(): Boolean {
        return callAudioRouter.isSpeakerphoneSelected()
    }

    /**
     * After a reconnect, this re-binds audio, restores the previous output and schedules a button
     * refresh. It then publishes the microphone through a generation-tagged job. A newer reconnect
     * or a room swap raises the generation, so an older job exits without clearing the pending
     * flag or publishing.
     */
    private suspend fun restoreAudioAfterReconnect() {
        val currentRoom = room ?: return
        localParticipant = currentRoom.localParticipant
        callAudioRouter.bind(room)
        callAudioRouter.restoreSelection()
        syncActionStatusLater(200)
        microphoneReconnectPending = true
        val generation = ++microphoneReconnectGeneration
        microphoneReconnectJob?.cancel()
        microphoneReconnectJob = lifecycleScope.launch {
            if (microphoneReconnectGeneration != generation || room !== currentRoom) return@launch
            microphoneReconnectPending = false
            publishMicrophone()
        }
    }

    /**
     * Asks only for the permissions not yet granted: microphone, plus camera for video calls. It
     * calls back at once when nothing is missing. Each denied permission shows a toast, and any
     * denial stops the callback from running.
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        val launcher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            var missing = false
            grants.entries.forEach { entry ->
                if (!entry.value) {
                    Toast.makeText(this, "Missing permission: ${entry.key}", Toast.LENGTH_SHORT).show()
                    missing = true
                }
            }
            if (!missing) onHasPermissions()
        }
        val permissions = if (callType == 1) {
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            listOf(Manifest.permission.RECORD_AUDIO)
        }
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED
        }.toTypedArray()
        if (denied.isNotEmpty()) {
            launcher.launch(denied)
        } else {
            onHasPermissions()
        }
    }

}
