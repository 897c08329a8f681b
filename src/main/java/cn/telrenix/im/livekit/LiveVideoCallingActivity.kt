/*
 * Runs a LiveKit video call (callType 1) or audio call (callType 2), either starting from intent
 * extras or reattaching to the room LiveKitManagerV2 already holds. A new call asks for
 * permissions and creates the room. Unless a room config exists, it first asks the server to
 * create the call; connect2Room then joins and handleRoomConnected publishes media. Most async
 * steps recheck isExiting and that both the room field and the manager's room are still the room
 * they began with, so work for a replaced room stops. exitCalling reports and asks the server to
 * cancel; finishExitCalling then tears down once.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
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
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import cn.telrenix.im.livekit.databinding.ActLiveVideoCallingBinding
import cn.telrenix.im.livekit.services.LiveKitModel

import com.chat.base.WKBaseApplication
import com.chat.base.base.WKBaseActivity
import com.chat.base.config.WKApiConfig
import com.chat.base.config.WKConstants
import com.chat.base.endpoint.EndpointManager
import com.chat.base.glide.GlideUtils
import com.chat.base.net.IRequestResultListener
import com.chat.base.net.entity.CommonResponse
import com.chat.base.utils.AndroidUtilities
import com.chat.base.utils.WKLogUtils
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

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import livekit.org.webrtc.VideoSink

class LiveVideoCallingActivity : WKBaseActivity<ActLiveVideoCallingBinding>() {
    private companion object {
        /**
         * Upper bound on waiting for the server's cancel reply. exitCalling posts
         * finishExitCalling after this delay as a fallback, and exitCleanupStarted makes whichever
         * of the reply and the fallback comes second do nothing.
         */
        const val CANCEL_REQUEST_TIMEOUT_MS = 1_500L
        const val INVITE_TIMEOUT_MS = 70_000L
        const val PARTICIPANT_DISCONNECT_GRACE_MS = 30_000L
        /**
         * How long awaitFirstRemoteVideoFrame waits for a single frame before returning false.
         */
        const val REMOTE_VIDEO_FIRST_FRAME_TIMEOUT_MS = 2_500L
    }

    /**
     * Becomes true when exit begins and then stays true. exitCalling returns early on a second
     * call, and nearly every coroutine, callback and guard lambda in this class checks it to stop
     * work on a call that is ending.
     */
    internal var isExiting = false
    /**
     * finishExitCalling can be reached from the cancel request's success, its failure, the delayed
     * fallback and the foreign-room branch of exitCalling; this flag lets its body run once.
     */
    private var exitCleanupStarted = false
    /**
     * Sent as the reason of the call_exit diagnostic. The video hangup button sets user_hangup,
     * and connect2Room sets the two initial-connect reasons. Every other exit, including the audio
     * cancel button, keeps the default.
     */
    private var exitReason = "call_ended"
    /**
     * Keeps handleRoomConnected from running twice for the same room. recoverAudioTransport sets
     * it back to false before connecting a replacement room, so the setup runs again for that
     * room.
     */
    private var roomConnectedHandled = false
    /**
     * True only while recoverAudioTransport rejoins, so handleRoomConnected restores the output
     * captured by captureSelection instead of choosing the preferred one. The recovery's finally
     * block clears it.
     */
    private var preserveSelectedOutputOnConnect = false
    /**
     * While true, publishMicrophone does nothing and peer repair requests are not answered. It is
     * set on a relaunch and at the start of restoreAudioAfterReconnect; the reconnect job or a
     * recovery rejoin clears it.
     */
    private var microphoneReconnectPending = false
    /** Set on a relaunch, so the next handleRoomConnected keeps the camera as the user left it. */
    private var keepCameraOnConnect = false
    /**
     * Outcome of the last publishMicrophone for the current room: true after FAILED, false after
     * PUBLISHED, and left alone when the room changed during the publish.
     */
    private var microphoneOperationFailed = false
    /**
     * Local copy of whether output goes to the speakerphone. The router callback, the speaker
     * button and handleRoomConnected write it, and the button toggles from it.
     */
    private var speakerphoneSelected = false
    /**
     * Each restoreAudioAfterReconnect takes a new value, and its job acts only if the counter is
     * unchanged when it runs. Example: two quick reconnects take 1 then 2, so the job holding 1
     * returns. A recovery rejoin also increments it, so a job started for the old room gives up.
     */
    private var microphoneReconnectGeneration = 0L
    /**
     * elapsedRealtime of the last remote leave in an audio call, or 0 once a remote is present
     * again. onRoomReconnecting keeps the peer-disconnected label while it is nonzero.
     */
    private var participantDisconnectedAt = 0L
    /**
     * Together with the manager's start time, decides whether exitCalling reports the call as
     * answered with a duration. On a relaunch it is copied from the manager's peerAccepted.
     */
    internal var hasRemoteParticipantJoined = false
    /**
     * Event collector for the current room. collectEvents cancels the old one first, so only the
     * latest room's events are handled.
     */
    private var roomEventsJob: Job? = null
    /**
     * Initial join started by connect2Room. While it is active, connect2Room returns at once, and
     * exit paths cancel it.
     */
    private var initialConnectionJob: Job? = null
    /**
     * Pending wait for remote audio started by waitForRemoteAudio; while it is active, no second
     * wait starts. A remote leave cancels it, and recoverAudioTransport clears the field.
     */
    private var mediaReadinessJob: Job? = null
    /**
     * Watchdog loop from startTransportMonitor. It is replaced on each start and cancelled before
     * a rejoin and on exit.
     */
    private var transportMonitorJob: Job? = null
    /**
     * Delayed microphone republish after a reconnect; a newer reconnect cancels and replaces it.
     */
    private var microphoneReconnectJob: Job? = null
    /**
     * Server room name of the call this activity joined, set by connect2Room. exitCalling uses it
     * to name the call to cancel and falls back to the manager's room config when it is empty.
     */
    private var ownedRoomName = ""
    /**
     * Drives the bind, first-frame check and retry for the remote video in
     * bindRemoteVideoWithFirstFrameCheck.
     */
    private val remoteVideoBindingRetrier = VideoTrackBindingRetrier<VideoTrack>()
    /**
     * Built with whether the manager already held a room when this activity was constructed, which
     * is the same relaunch case initData tests. onStop and restoreVideoAfterForeground drive it
     * for video calls.
     */
    private val videoForegroundRecovery =
        CallVideoForegroundRecovery(LiveKitManagerV2.instance.room != null)
    /**
     * Retries the microphone publish in publishMicrophone and reports PUBLISHED, SUPERSEDED or
     * FAILED.
     */
    private val microphonePublishRetrier = MicrophonePublishRetrier()
    /**
     * Separate budgets, each checked with tryAcquire: one for repair requests this side sends and
     * one for requests it answers. Sending and answering therefore do not draw on the same
     * allowance.
     */
    private val peerRepairRequestBudget = CallPeerRepairBudget()
    private val peerRepairResponseBudget = CallPeerRepairBudget()
    /**
     * The route callback may arrive off the main thread, so view updates are posted with
     * runOnUiThread and skipped once the activity is finishing or destroyed. Any device other than
     * the speakerphone counts as speaker off.
     */
    private val callAudioRouter = CallAudioRouter { device ->
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            speakerphoneSelected = device is AudioDevice.Speakerphone
            renderSpeakerState(speakerphoneSelected)
        }
    }
    /**
     * Taken from the manager rather than created here, so its readiness state stays with the call
     * across activity relaunches.
     */
    private val mediaReadinessPolicy = LiveKitManagerV2.instance.callMediaReadinessPolicy
    /**
     * Runs the initial join attempts for connect2Room, including the move to the next endpoint
     * after a failure.
     */
    private val initialConnection = CallInitialConnection()

    // 麦克风期望状态保存在 LiveKitManagerV2 中
    private var microphoneDesiredEnabled: Boolean
        get() = LiveKitManagerV2.instance.microphoneIntent.enabled
        set(value) {
            // The setter writes the manager's shared intent. The transport monitor reads it to
            // skip capture and send stall checks while muted, and publishing and peer repair
            // answers are skipped when it is false.
            LiveKitManagerV2.instance.microphoneIntent.enabled = value
        }

    /**
     * Window flags are set here, before the view is inflated: the screen stays on for the call and
     * the status bar is hidden. onDestroy clears the keep-screen-on flag.
     */
    override fun getViewBinding(): ActLiveVideoCallingBinding {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //隐藏状态栏
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return ActLiveVideoCallingBinding.inflate(layoutInflater)
    }

    /**
     * Set in initData, from intent extras on a new call or from the manager on a relaunch. Reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var channelName: String
    lateinit var channelId: String
    var channelType: Byte = 0
    /**
     * The room this activity drives. After another call takes over the manager, it can differ from
     * the manager's room, and many methods compare the two by identity before acting.
     */
    var room: Room? = null
    var localParticipant: LocalParticipant? = null
    var targetParticipant: Participant? = null
    private var inviteUIDs: ArrayList<String> = arrayListOf()

    val float_tag_video_mine = "pop_live_call_float_render"

    // 1 视频通话，2 音频通话
    var callType: Int = 0


    /**
     * Registers the peer-accepted endpoint so other code can reach onPeerAccepted; onDestroy
     * removes it. The handler returns true after updating the status label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //隐藏键盘
        EndpointManager.getInstance().invoke("chat_keyboard_dismiss", null)
        EndpointManager.getInstance().setMethod("live_video_peer_accepted") {
            onPeerAccepted()
            true
        }
    }

    /**
     * Only video calls report going to the background, and they do so before the base class stops.
     */
    override fun onStop() {
        if (callType == 1) {
            videoForegroundRecovery.onBackground()
        }
        super.onStop()
    }

    /**
     * Posting to the root view defers the restore to a later main-thread message instead of
     * running it inside the resume callback.
     */
    override fun onPostResume() {
        super.onPostResume()
        wkVBinding.root.post { restoreVideoAfterForeground() }
    }

    /**
     * Does nothing without a room or for audio calls. The recovery object gets four things: the
     * camera state; a guard requiring this room to still be current, connected and the activity
     * resumed; a step that restarts local capture; and a step that creates the float renderer if
     * needed and rebinds both views. Failures are logged by exception class only.
     */
    private fun restoreVideoAfterForeground() {
        val room = this.room ?: return
        if (callType != 1) return
        val localParticipant = room.localParticipant
        val localTrack =
            LiveKitManagerV2.instance.getVideoTrack(localParticipant) as? LocalVideoTrack
        try {
            videoForegroundRecovery.recover(
                localParticipant.isCameraEnabled(),
                {
                    !isExiting && !isFinishing && !isDestroyed && this.room === room &&
                            LiveKitManagerV2.instance.room === room &&
                            room.state == Room.State.CONNECTED &&
                            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                },
                { localTrack?.startCapture() },
                {
                    if (mineRender == null) initFloatWindow(false)
                    rebindForegroundVideoRenderers(room)
                },
            )
        } catch (exception: Exception) {
            Log.w("ChangJiVideo", "foreground video restore failed: ${exception.javaClass.simpleName}")
        }
    }

    /**
     * The single place that wires tracks to views. It detaches every known local and remote track
     * from both renderers, then attaches them by showModal. In mode 0 the remote track fills
     * targetRender and the local track the small mineRender; in mode 1 they swap. distinct avoids
     * removing the same track twice. It stops early if the call is ending, the room was replaced,
     * or the float renderer does not exist yet.
     */
    private fun rebindForegroundVideoRenderers(currentRoom: Room) {
        if (isExiting || isFinishing || isDestroyed || room !== currentRoom ||
            LiveKitManagerV2.instance.room !== currentRoom || mineRender == null
        ) return
        val localParticipant = currentRoom.localParticipant
        val localTrack =
            LiveKitManagerV2.instance.getVideoTrack(localParticipant) as? LocalVideoTrack
        val localRender = checkNotNull(mineRender)
        // In a group call this is whichever remote comes first in the map; only that one is
        // rendered.
        val remoteParticipant = currentRoom.remoteParticipants.values.firstOrNull()
        val remoteTrack =
            remoteParticipant?.let { LiveKitManagerV2.instance.getVideoTrack(it) }
        listOfNotNull(mineVideoTrack, targetVideoTrack, localTrack, remoteTrack)
            .distinct()
            .forEach { track ->
                track.removeRenderer(wkVBinding.targetRender)
                track.removeRenderer(localRender)
            }
        mineVideoTrack = localTrack
        targetVideoTrack = remoteTrack
        targetParticipant = remoteParticipant
        localTrack?.addRenderer(
            if (showModal == 0) localRender else wkVBinding.targetRender,
        )
        remoteTrack?.addRenderer(
            if (showModal == 0) wkVBinding.targetRender else localRender,
        )
        // A remote camera counts as active when a track exists and its camera publication is not
        // reported muted. A missing publication also passes, since null is not true. Example: in
        // mode 1 with the local camera off, targetRender is hidden, because it shows the local
        // video in that mode.
        val remoteCameraActive = remoteTrack != null &&
            remoteParticipant?.getTrackPublication(Track.Source.CAMERA)?.muted != true
        val targetVisible =
            if (showModal == 0) remoteCameraActive else localParticipant.isCameraEnabled()
        wkVBinding.targetRender.visibility = if (targetVisible) View.VISIBLE else View.INVISIBLE
        val localVisible =
            if (showModal == 0) localParticipant.isCameraEnabled() else remoteCameraActive
        localRender.visibility = if (localVisible) View.VISIBLE else View.INVISIBLE
        Log.i(
            "ChangJiVideo",
            "foreground video restored camera=${localParticipant.isCameraEnabled()};remote=${remoteTrack != null}",
        )
    }

    override fun applyWindowInsets() {
        // The padding is read once, outside the listener, so repeated inset dispatches do not pile
        // up. Example: a base of 16 px and a 48 px navigation bar give 64 px on every pass, not
        // 112 on the second.
        val footerBottomPadding = wkVBinding.llyBtnsContainer.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(wkVBinding.root) { _, insets ->
            val metrics = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            wkVBinding.llyBtnsContainer.updatePadding(
                bottom = footerBottomPadding + metrics.bottom,
            )
            insets
        }
        ViewCompat.requestApplyInsets(wkVBinding.root)
    }

    override fun initData() {
        //获取呼叫参数
        if (LiveKitManagerV2.instance.room == null) {
            // New call: parameters come from the intent. callType defaults to 1, so a missing
            // extra starts a video call. The relaunch branch below takes them from the manager
            // instead and refreshes the buttons from the live room.
            channelName = intent.getStringExtra("channelName") ?: ""
            channelId = intent.getStringExtra("channelId") ?: ""
            channelType = intent.getByteExtra("channelType", 0)
            callType = intent.getIntExtra("callType", 1)
            inviteUIDs = intent.getStringArrayListExtra("inviteUIDs") ?: arrayListOf()
        } else {
            room = LiveKitManagerV2.instance.room
            callAudioRouter.bind(room)
            channelName = LiveKitManagerV2.instance.channelName
            channelId = LiveKitManagerV2.instance.channelId
            channelType = LiveKitManagerV2.instance.channelType
            callType = LiveKitManagerV2.instance.callType
            syncActionStatus()
        }
        // The audio layout is shown before the permission prompt, so the caller sees the target
        // while the prompt is open.
        if (callType == 2) {
            initAudioView()
        }

        //请求权限，创建房间
        requestNeededPermissions {
            // Permissions granted, proceed to initialize and connect to the room
            if (LiveKitManagerV2.instance.room == null) {
                // Room creation happens only after permissions are granted; if any is denied, the
                // callback never runs and no room is created.
                room = LiveKitManagerV2.instance.createVideoRoom(
                    applicationContext, channelName, channelId, channelType, callType
                )
                callAudioRouter.bind(room)
                localParticipant = room?.localParticipant
                // Events are collected on the main thread. runInitialConnection is launched on IO
                // but switches straight back to Main for its work.
                lifecycleScope.launch { collectInitialRoomState() }
                lifecycleScope.launch(Dispatchers.IO) { runInitialConnection() }
            } else {
                //第二次启动
                WKLogUtils.d("guoxc   第二次启动..........")
                // On a relaunch the room is already connected with its own microphone and camera
                // state. This keeps handleRoomConnected from republishing the microphone or
                // turning the camera back on; an answered call stays answered.
                microphoneReconnectPending = true
                keepCameraOnConnect = true
                // Copied so that an answered call is still reported as answered when this
                // relaunched activity exits.
                hasRemoteParticipantJoined = LiveKitManagerV2.instance.peerAccepted
                collectEvents()
                lifecycleScope.launch {
                    onSecondLaunch()
                }
                // Started directly on a relaunch; handleRoomConnected, called from onSecondLaunch,
                // also starts it, but only when the room is connected.
                LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
                if (callType == 1) {
                    try {
                        // Any failure while setting up the renderer or the remote view ends the
                        // call and closes the activity.
                        room?.initVideoRenderer(
                            wkVBinding.targetRender
                        )
                        val targetParticipant = LiveKitManagerV2.instance.targetParticipant
                        if (targetParticipant != null) {
                            initTargetRender(targetParticipant)
                        }
                        lifecycleScope.launch { onSecondLaunchVideo() }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        exitCalling()
                        finish()
                    }
                }
            }
        }
    }

    private fun collectInitialRoomState() {
        collectEvents()
    }

    private suspend fun runInitialConnection() {
        // If the manager already has a room config, the activity joins directly without ringing or
        // asking the server to create the room.
        withContext(Dispatchers.Main) {
            if (LiveKitManagerV2.instance.roomConfig != null) {
                connect2Room()
                return@withContext
            }
            // The room is created on the server first; its reply joins it (connect2Room) and the
            // ring goes on until the peer joins.
            GGVideoApplication.getInstance().playRinging()
            LiveKitModel.getInstance().createRoom(
                channelId, channelType, callType, inviteUIDs, RoomCreateResultListener(this@LiveVideoCallingActivity)
            )
        }
    }

    private suspend fun onSecondLaunch() {
        // handleRoomConnected returns at once unless the room is connected. For a group call, one
        // remote with an audio track is enough to stop ringing and, for audio calls, to enter the
        // in-call layout.
        handleRoomConnected()
        if (channelType == WKChannelType.GROUP) {
            updateGroupParticipantStatus()
            for (remoteParticipant in room?.remoteParticipants?.values ?: emptyList()) {
                if (LiveKitManagerV2.instance.getAudioTrack(remoteParticipant) == null) continue
                GGVideoApplication.getInstance().stopRinging()
                if (callType == 2) {
                    wkVBinding.llyAudioCancel.visibility = View.GONE
                    onLiving()
                }
                return
            }
        }
    }

    private fun onSecondLaunchVideo() {
        // Does nothing when the manager has no target participant yet.
        initTargetRender(LiveKitManagerV2.instance.targetParticipant ?: return)
    }

    override fun initListener() {
        // Only the video hangup button records user_hangup; the audio cancel button below leaves
        // the default exit reason.
        SingleClickUtil.onSingleClick(wkVBinding.ivBtnCancel) {
            exitReason = "user_hangup"
            exitCalling()
        }


        /*audio 语音通话相关*/

        //语音通话--取消
        SingleClickUtil.onSingleClick(wkVBinding.ivAudioBtnCancel) {
            exitCalling()
        }

        SingleClickUtil.onSingleClick(wkVBinding.ivCoverStatus) {
            lifecycleScope.launch { onCoverStatusClicked() }
        }

        // 缩小
        SingleClickUtil.onSingleClick(wkVBinding.ivScope) {
            LiveKitManagerV2.instance.minimize(this@LiveVideoCallingActivity)
        }

        // 麦克风
        SingleClickUtil.onSingleClick(wkVBinding.ivMicStatus) {
            lifecycleScope.launch { onMicStatusClicked() }
        }

        //扬声器
        SingleClickUtil.onSingleClick(wkVBinding.ivSpeakerStatus) {
            lifecycleScope.launch { onSpeakerStatusClicked() }
        }

        // 摄像头
        SingleClickUtil.onSingleClick(wkVBinding.ivCameraStatus) {
            lifecycleScope.launch { onCameraStatusClicked() }
        }

        // Each ACTION_DOWN flips the button bar between visible and invisible. Returning the
        // view's own onTouchEvent result leaves normal touch handling in place.
        wkVBinding.llyFullTouch.setOnTouchListener { v: View, event: MotionEvent ->
            WKLogUtils.d("guoxc --llyFullTouch--OnTouch  action: " + event.action)
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (wkVBinding.llyBtnsContainer.visibility == View.VISIBLE) {
                    wkVBinding.llyBtnsContainer.visibility = View.INVISIBLE
                } else {
                    wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
                }
            }
            v.onTouchEvent(event)
        }

    }

    /**
     * For video, it mirrors the camera button into the cover button and swaps which video fills
     * the screen via changeShowModal. For audio, it only flips the cover button and its label.
     */
    private suspend fun onCoverStatusClicked() {
        if (callType == 1) {
            wkVBinding.tvCoverStatus.isSelected = wkVBinding.llyCameraStatus.isSelected
            wkVBinding.tvCoverStatus.text =
                if (wkVBinding.llyCameraStatus.isSelected) "摄像头已开" else "摄像头已关闭"
            wkVBinding.ivCoverStatus.isSelected = !wkVBinding.llyCameraStatus.isSelected

            //更改展示状态 保证同一时刻只有一个视频占满全屏
            changeShowModal()
            wkVBinding.ivCoverStatus.isSelected = !wkVBinding.llyCameraStatus.isSelected
            wkVBinding.tvCoverStatus.text =
                if (wkVBinding.llyCameraStatus.isSelected) {
                    "摄像头已开"
                } else {
                    "摄像头已关闭"
                }
        } else {
            wkVBinding.ivCoverStatus.isSelected = !wkVBinding.ivCoverStatus.isSelected
            wkVBinding.tvCoverStatus.text =
                if (wkVBinding.ivCoverStatus.isSelected) {
                    "摄像头已开"
                } else {
                    "摄像头已关闭"
                }
            delay(1000)
            delay(800)
        }
    }

    /**
     * Fills in the local participant from the manager's room if the field is still empty.
     */
    private suspend fun onMicStatusClicked() {
        if (localParticipant == null) {
            localParticipant = LiveKitManagerV2.instance.room?.localParticipant
        }
        // The next state comes from the label, not from the participant: the on label contains 开
        // and the off label does not, so tapping while the label says on asks for off.
        microphoneDesiredEnabled = !wkVBinding.tvMicStatus.text.contains("开")
        if (microphoneDesiredEnabled) {
            wkVBinding.ivMicStatus.isSelected = false
            wkVBinding.tvMicStatus.text = "麦克风已开"
        } else {
            wkVBinding.ivMicStatus.isSelected = true
            wkVBinding.tvMicStatus.text = "麦克风已关"
        }
        // The button was updated before this call. Only an explicit false counts as failure, so a
        // null participant leaves the updated UI in place. On failure, the desired state is
        // flipped back and syncActionStatus rereads the buttons from the participant.
        val result = localParticipant?.setMicrophoneEnabled(
            microphoneDesiredEnabled,
        ) != false
        if (!result) {
            microphoneDesiredEnabled = !microphoneDesiredEnabled
            syncActionStatus()
        }
    }

    /**
     * The next state is computed before toggling and shown at once. When the router reports the
     * device it actually selected, its callback overwrites both the flag and the label.
     */
    private fun onSpeakerStatusClicked() {
        val nextSpeakerState = !speakerphoneSelected
        callAudioRouter.toggleOutput()
        speakerphoneSelected = nextSpeakerState
        renderSpeakerState(nextSpeakerState)
    }

    /**
     * Requires a local participant, from the field or from the manager's room. The label and icon
     * are set from the state before the toggle, so they already show the result.
     */
    private suspend fun onCameraStatusClicked() {
        if (localParticipant == null) {
            localParticipant = LiveKitManagerV2.instance.room?.localParticipant
        }

        // The icon and label show the state after the toggle.
        wkVBinding.tvCameraStatus.text = if (localParticipant!!.isCameraEnabled()) {
            wkVBinding.ivCameraStatus.isSelected = true
            "摄像头已关闭"
        } else {
            wkVBinding.ivCameraStatus.isSelected = false
            "摄像头已打开"
        }
        var next = !localParticipant!!.isCameraEnabled()
        // If enabling fails, the call is treated as camera off: the UI shows off and a toast
        // points to permissions or an audio call.
        try {
            localParticipant?.setCameraEnabled(next)
        } catch (e: Exception) {
            Log.w("CameraAvailability", "Camera capturer unavailable", e)
            next = false
            wkVBinding.ivCameraStatus.isSelected = true
            wkVBinding.tvCameraStatus.text = "摄像头已关闭"
            Toast.makeText(
                WKBaseApplication.getInstance().application,
                "摄像头暂不可用，请检查权限或使用语音通话",
                Toast.LENGTH_LONG,
            ).show()
        }

        // Visibility follows showModal. In mode 0 the local video is the small view, so only
        // mineRender changes. In mode 1 the local video fills targetRender, so that view changes
        // while the small remote view stays visible.
        if (!next) {
            if (showModal == 0) {
                mineRender?.visibility = View.INVISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.INVISIBLE
                mineRender?.visibility = View.VISIBLE
            }
        } else {
            if (showModal == 0) {
                mineRender?.visibility = View.VISIBLE
            } else {
                wkVBinding.targetRender.visibility = View.VISIBLE
                mineRender?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Also serves as the flag that the small renderer is set up: initFloatWindow returns early
     * while it is non-null, and releaseRender sets it back to null.
     */
    var mineRender: TextureViewRenderer? = null
    /**
     * Tracks currently attached to the views, kept so they can be detached before rebinding and on
     * release.
     */
    private var mineVideoTrack: LocalVideoTrack? = null
    private var targetVideoTrack: VideoTrack? = null

    /**
     * Sets up the small renderer once, with outline clipping and drawn on top of the big view.
     * With first true, renderer init is followed by binding the local track. Tapping the overlay
     * swaps showModal and rebinds both tracks.
     */
    fun initFloatWindow(first: Boolean) {
        if (mineRender != null) return

        wkVBinding.mineRenderTouch.visibility = View.VISIBLE
        mineRender = wkVBinding.mineRender

        mineRender?.setClipToOutline(true)
        mineRender?.visibility = View.VISIBLE
        mineRender?.bringToFront()


        lifecycleScope.launch { onFloatWindowReady(first) }

        wkVBinding.mineRenderTouch.setOnClickListener {
            showModal = if (showModal == 0) {
                1
            } else {
                0
            }
            room?.let(::rebindForegroundVideoRenderers)
        }

    }

    /**
     * Returns if releaseRender cleared the renderer before this coroutine ran.
     */
    private fun onFloatWindowReady(first: Boolean) {
        val render = mineRender ?: return
        room?.initVideoRenderer(render)
        if (first) {
            bindPublishedLocalVideoTrack()
        }
    }

    /**
     * Binds to the room held when the coroutine starts; with no room, the job ends at once.
     * Callers that swap the room call this again so the new room's events are collected.
     */
    fun collectEvents() {
        roomEventsJob?.cancel()
        roomEventsJob = lifecycleScope.launch {
            val currentRoom = room ?: return@launch
            currentRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.TrackSubscribed -> {
                        val participant = event.participant
                        WKLogUtils.d("guoxc   TrackSubscribed ${event.publication.kind.name} name: ${participant.identity} sid: ${participant.sid}")
                        val track = event.track
                        if (track is VideoTrack) {
                            showRemoteVideo(participant, track)
                        } else {
                            restoreAudioReadinessOrVideoCall()
                        }
                        updateGroupParticipantStatus()
                        hasRemoteParticipantJoined = true
                        participantDisconnectedAt = 0
                    }
                    is RoomEvent.DataReceived -> {
                        // Data messages are checked only for a peer microphone repair request.
                        handlePeerMicrophoneRepairRequest(currentRoom, event)
                    }

                    is RoomEvent.ParticipantConnected -> {
                        onParticipantConnected(event.participant)
                    }

                    is RoomEvent.ParticipantDisconnected -> {
                        onParticipantDisconnected(event.participant)
                    }

                    is RoomEvent.Reconnecting -> {
                        onRoomReconnecting()
                    }

                    is RoomEvent.Reconnected -> {
                        onRoomReconnected()
                    }

                    is RoomEvent.Disconnected -> {
                        onRoomDisconnected()
                    }

                    else -> {}
                }
            }
        }
    }

    // 语音通话界面
    fun initAudioView() {
        // Shows the target's name and avatar with a blurred copy behind it, and hides the camera,
        // remote video and cover controls, which audio calls do not use.
        if (callType == 2) {
            // 显示面板
            wkVBinding.llyUserContainer.visibility = View.VISIBLE
            wkVBinding.tvTargetName.text = channelName
            wkVBinding.blurLogo.visibility = View.VISIBLE
            val targetLogo = WKConstants.getAvatarURL(channelId, channelType)

            GlideUtils.getInstance().showImgAsBitmap(this, targetLogo, wkVBinding.avatarView)
            GlideUtils.getInstance().showBlurImg(
                this, targetLogo, wkVBinding.blurLogo, 25, 4
            )

            // 取消按钮
            wkVBinding.llyAudioCancel.visibility = View.VISIBLE
            // 摄像头
            wkVBinding.llyCameraStatus.visibility = View.GONE
            //对方图像
            wkVBinding.targetRender.visibility = View.GONE
            //封面按钮
            wkVBinding.ivCoverStatus.visibility = View.GONE

            updateGroupParticipantStatus()
        }
    }

    /**
     * Shown only for group audio calls. The count adds one for the local user; for example, three
     * remotes show four online.
     */
    private fun updateGroupParticipantStatus() {
        if (channelType != WKChannelType.GROUP || callType != 2) return
        val participantCount = (room?.remoteParticipants?.size ?: 0) + 1
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "群语音 · ${participantCount}人在线"
    }

    /**
     * Switches from the calling layout to the in-call layout. Audio calls hide the video bottom
     * bar and get an 88 dp bottom margin on the action row. The duration ticker runs on the
     * default dispatcher, and each text update is posted back to the main thread.
     */
    fun onLiving() {
        // 语音&视频
        if (callType == 1) {
            wkVBinding.llyUserContainer.visibility = View.GONE
            wkVBinding.llyActions.visibility = View.VISIBLE
        }
        if (callType == 2) {
            wkVBinding.rlyVideoBottom.visibility = View.GONE
            wkVBinding.llyActions.visibility = View.VISIBLE

            // 设置较小的边距
            val layoutParams = wkVBinding.llyActions.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                AndroidUtilities.dp2px(applicationContext, 88F),
            )
            wkVBinding.llyActions.layoutParams = layoutParams
        }
        wkVBinding.llyBtnsContainer.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.visibility = View.GONE
        updateGroupParticipantStatus()

        wkVBinding.ivScope.visibility = View.VISIBLE
        wkVBinding.tvCallTime.visibility = View.VISIBLE
        syncActionStatus()

        lifecycleScope.launch(Dispatchers.Default) {
            LiveKitManagerV2.instance.startDurationTicker { text ->
                lifecycleScope.launch(Dispatchers.Main) {
                    wkVBinding.tvCallTime.text = text
                }
            }
        }
    }

    /**
     * Audio calls count as connected only while the room itself is connected. The start time is
     * set only while it is 0, so a later reconnect does not reset the call duration.
     */
    private fun handlePeerMediaConnected() {
        if (callType == 2 && room?.state != Room.State.CONNECTED) return
        hasRemoteParticipantJoined = true
        participantDisconnectedAt = 0
        LiveKitManagerV2.instance.peerAccepted = true
        if (LiveKitManagerV2.instance.startTimeMillis == 0L) {
            LiveKitManagerV2.instance.startTimeMillis = System.currentTimeMillis()
        }
        onLiving()
        GGVideoApplication.getInstance().stopRinging()
    }

    /**
     * The policy first decides whether the peer's audio is already good enough to mark the call
     * connected. Otherwise at most one wait runs; after audioWaitMs it rechecks the room and asks
     * the policy again, and only REQUEST_RECOVERY goes on. Group calls then report and keep
     * waiting, while one-to-one calls start recoverAudioTransport.
     */
    private fun waitForRemoteAudio(expectedRoom: Room? = room) {
        expectedRoom ?: return
        if (isExiting || room !== expectedRoom || LiveKitManagerV2.instance.room !== expectedRoom) return
        if (mediaReadinessPolicy.onPeerConnected(SystemClock.elapsedRealtime()) ==
            CallMediaReadinessAction.MARK_CONNECTED
        ) {
            handlePeerMediaConnected()
            return
        }
        if (mediaReadinessJob?.isActive == true) return

        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        wkVBinding.tvTargetStatus.text = "对方已接听，正在建立语音…"
        mediaReadinessJob =
            lifecycleScope.launch {
                delay(LiveKitManagerV2.instance.stabilityPolicy.audioWaitMs)
                if (isExiting || room !== expectedRoom ||
                    LiveKitManagerV2.instance.room !== expectedRoom
                ) return@launch
                if (mediaReadinessPolicy.evaluate(SystemClock.elapsedRealtime()) !=
                    CallMediaReadinessAction.REQUEST_RECOVERY
                ) return@launch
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
                recoverAudioTransport(expectedRoom)
            }
    }

    // Tries a peer microphone repair first, then rejoins with a replacement room
    // within the recovery budget.
    private suspend fun recoverAudioTransport(
        failedRoom: Room,
        repairPeer: Boolean = true,
    ) {
        // Runs only for one-to-one audio calls whose room is still current. A missing call token
        // ends the call. When the recovery budget refuses to begin, the method returns without
        // exiting.
        val manager = LiveKitManagerV2.instance
        if (isExiting || callType != 2 || channelType == WKChannelType.GROUP ||
            room !== failedRoom || manager.room !== failedRoom
        ) {
            return
        }
        val token = manager.activeCallToken()
        if (token.isNullOrBlank()) {
            RtcDiagnostics.report(
                applicationContext,
                manager.roomName,
                "media_recovery_exhausted",
                "disconnected",
                "missing_call_token",
            )
            exitCalling()
            return
        }
        val recoveryBudget = manager.recoveryBudget
        if (!recoveryBudget.begin()) return
        // This method is usually reached from inside the readiness job; clearing the field lets
        // waitForRemoteAudio start a fresh wait after a rejoin.
        mediaReadinessJob = null

        try {
            // The lighter step comes first: while the room is still connected, ask the peer to
            // republish its microphone and wait for its audio before tearing anything down.
            if (repairPeer && failedRoom.state == Room.State.CONNECTED &&
                manager.stabilityPolicy.enabled
            ) {
                requestPeerMicrophoneRepair(failedRoom)
                if (isExiting || room !== failedRoom || manager.room !== failedRoom) {
                    return
                }
                if (awaitRemoteAudioAfterPeerRepair(failedRoom)) {
                    mediaReadinessPolicy.onRemoteAudioSubscribed()
                    handlePeerMediaConnected()
                    RtcDiagnostics.report(
                        applicationContext,
                        manager.roomName,
                        "peer_microphone_repair_restored_audio",
                        "connected",
                        "kept_existing_room",
                    )
                    return
                }
            }

            var currentRoom = failedRoom
            // Each pass uses one attempt from the budget. The old room's output choice is captured
            // and its event and monitor jobs cancelled. The replacement then becomes the room, and
            // the microphone reconnect generation moves on so a stale reconnect job gives up.
            // Events are collected on the new room before it connects.
            while (!isExiting && room === currentRoom &&
                manager.room === currentRoom && recoveryBudget.nextAttempt()
            ) {
                RtcDiagnostics.report(
                    applicationContext,
                    manager.roomName,
                    "media_transport_recovery",
                    "reconnecting",
                    "bounded_full_room_rejoin",
                    "attempt=${recoveryBudget.used};policy=" +
                        manager.stabilityPolicy.revision,
                )
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "语音连接正在恢复…"
                callAudioRouter.captureSelection()
                preserveSelectedOutputOnConnect = true
                roomConnectedHandled = false
                roomEventsJob?.cancel()
                transportMonitorJob?.cancel()
                // A null replacement ends the loop. Since the room is unchanged, the exhausted
                // branch below then ends the call.
                val replacement = manager.replaceRoomForMediaRecovery(
                    applicationContext,
                    currentRoom,
                ) ?: break
                room = replacement
                localParticipant = replacement.localParticipant
                microphoneReconnectGeneration += 1
                microphoneReconnectPending = false
                collectEvents()
                currentRoom = replacement
                try {
                    connectCallRoom(
                        replacement,
                        WKApiConfig.rtcUrl,
                        token,
                        manager.stabilityPolicy.connectTimeoutMs,
                    )
                    if (isExiting || room !== replacement || manager.room !== replacement) {
                        return
                    }
                    // Success returns here; audio readiness then comes from the new room's
                    // subscription events.
                    handleRoomConnected()
                    RtcDiagnostics.report(
                        applicationContext,
                        manager.roomName,
                        "media_transport_rejoin",
                        "connected",
                        "replacement_transport_connected_waiting_for_audio",
                    )
                    return
                } catch (timeout: TimeoutCancellationException) {
                    // This handler must come before the CancellationException handler, because
                    // TimeoutCancellationException is a subclass of it. A timeout is reported and
                    // the loop tries again, while any other cancellation propagates.
                    RtcDiagnostics.report(
                        applicationContext,
                        manager.roomName,
                        "media_transport_recovery_failed",
                        "reconnecting",
                        "replacement_connect_timeout",
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (exception: Exception) {
                    RtcDiagnostics.report(
                        applicationContext,
                        manager.roomName,
                        "media_transport_recovery_failed",
                        "reconnecting",
                        exception.javaClass.simpleName,
                    )
                }
            }
            // Reached when the attempts ran out or no replacement was made, and acted on only if
            // the room was not changed meanwhile.
            if (!isExiting && room === currentRoom && manager.room === currentRoom) {
                RtcDiagnostics.report(
                    applicationContext,
                    manager.roomName,
                    "media_recovery_exhausted",
                    "disconnected",
                    "bounded_attempts_exhausted",
                )
                WKToastUtils.getInstance().showToast("通话连接未能恢复，请稍后再试")
                exitCalling()
            }
        } finally {
            // Runs on every exit from the try, including returns and cancellation, so the output
            // flag is cleared and the budget is finished.
            preserveSelectedOutputOnConnect = false
            recoveryBudget.finish()
        }
    }

    // Checks the connected room once a second and starts recovery when the transport
    // or the audio flow stalls.
    private fun startTransportMonitor(expectedRoom: Room) {
        // Only one-to-one audio calls are watched. The loop ticks once a second while this room is
        // current. While disconnected, the flow watchdogs are reset so the outage is not counted
        // as a stall, and the transport watchdog decides when the disconnect has lasted past
        // reconnectTimeoutMs.
        if (callType != 2 || channelType == WKChannelType.GROUP) return
        transportMonitorJob?.cancel()
        val manager = LiveKitManagerV2.instance
        val policy = manager.stabilityPolicy
        val watchdog = CallTransportWatchdog(policy.reconnectTimeoutMs)
        val audioPacketWatchdog = CallAudioPacketWatchdog()
        val captureWatchdog = CallAudioFlowWatchdog()
        val senderWatchdog = CallAudioFlowWatchdog()
        val playoutWatchdog = CallAudioFlowWatchdog()
        val mediaDiagnostics = CallMediaDiagnostics()
        transportMonitorJob =
            lifecycleScope.launch {
                var lastSample = 0L
                while (isActive && !isExiting && room === expectedRoom &&
                    manager.room === expectedRoom
                ) {
                    delay(1_000)
                    val now = SystemClock.elapsedRealtime()
                    val connected = expectedRoom.state == Room.State.CONNECTED
                    if (!connected) {
                        audioPacketWatchdog.reset()
                        captureWatchdog.reset()
                        senderWatchdog.reset()
                        playoutWatchdog.reset()
                    }
                    if (policy.enabled && watchdog.timedOut(connected, now) &&
                        !manager.recoveryBudget.isActive
                    ) {
                        RtcDiagnostics.report(
                            applicationContext,
                            manager.roomName,
                            "transport_reconnect_timeout",
                            "reconnecting",
                            "primary_transport_unavailable",
                        )
                        // Recovery runs in its own coroutine rather than inside this loop's job,
                        // because recoverAudioTransport cancels transportMonitorJob and would
                        // otherwise cancel itself. The loop then ends, and handleRoomConnected on
                        // the next room starts a new monitor.
                        lifecycleScope.launch {
                            recoverAudioTransport(expectedRoom, repairPeer = false)
                        }
                        return@launch
                    }
                    // Sampling happens at most every 5 s while connected. lastSample starts at 0,
                    // so the first connected tick samples at once.
                    if (!connected || now - lastSample < 5_000L) {
                        continue
                    }
                    try {
                        val sample = mediaDiagnostics.sample(
                            applicationContext,
                            manager.roomName,
                            expectedRoom,
                            now,
                        ) { !isExiting && room === expectedRoom && manager.room === expectedRoom }
                        if (isExiting || room !== expectedRoom ||
                            manager.room !== expectedRoom
                        ) return@launch
                        if (policy.enabled && !manager.recoveryBudget.isActive) {
                            val audioFlows = mediaDiagnostics.audioFlows
                            val flowNow = SystemClock.elapsedRealtime()
                            // Checked in the order capture, send, playout, and the first stalled
                            // stage wins. Capture and send values become null while the user wants
                            // the microphone off, so muting is not taken for a stall.
                            val stalledStage = when {
                                captureWatchdog.observe(
                                    audioFlows.capture?.takeIf { microphoneDesiredEnabled },
                                    flowNow,
                                ) -> "local_audio_capture_stalled"
                                senderWatchdog.observe(
                                    audioFlows.sender?.takeIf { microphoneDesiredEnabled },
                                    flowNow,
                                ) -> "local_audio_send_stalled"
                                playoutWatchdog.observe(audioFlows.playout, flowNow) ->
                                    "remote_audio_playout_stalled"
                                else -> null
                            }
                            if (stalledStage != null) {
                                RtcDiagnostics.report(
                                    applicationContext,
                                    manager.roomName,
                                    stalledStage,
                                    "reconnecting",
                                    "audio_flow_no_progress",
                                    "capture_s=${audioFlows.capture?.value};" +
                                        "tx_packets=${audioFlows.sender?.value};" +
                                        "playout_s=${audioFlows.playout?.value};" +
                                        "window_ms=20000",
                                )
                                lifecycleScope.launch {
                                    recoverAudioTransport(expectedRoom, repairPeer = false)
                                }
                                return@launch
                            }
                        }
                        if (policy.enabled && !manager.recoveryBudget.isActive &&
                            audioPacketWatchdog.observe(sample, SystemClock.elapsedRealtime())
                        ) {
                            RtcDiagnostics.report(
                                applicationContext,
                                manager.roomName,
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
                        lastSample = now
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (exception: Exception) {
                        // A failed sample resets the watchdogs and still moves lastSample forward,
                        // so the next try waits another 5 s.
                        lastSample = now
                        audioPacketWatchdog.reset()
                        captureWatchdog.reset()
                        senderWatchdog.reset()
                        playoutWatchdog.reset()
                    }
                }
            }
    }

    // Waits a bounded time for the first frame of the track.
    private suspend fun awaitFirstRemoteVideoFrame(track: VideoTrack): Boolean {
        // The sink completes the deferred on the first frame; later frames find it already
        // complete. The sink is removed in finally whether a frame arrived, the wait timed out or
        // the coroutine was cancelled.
        val firstFrame = CompletableDeferred<Unit>()
        val sink = VideoSink { firstFrame.complete(Unit) }
        track.addRenderer(sink)
        try {
            return withTimeoutOrNull(REMOTE_VIDEO_FIRST_FRAME_TIMEOUT_MS) {
                firstFrame.await()
                true
            } ?: false
        } finally {
            track.removeRenderer(sink)
        }
    }

    /**
     * Asks only in one-to-one audio calls with exactly one remote, and only while the request
     * budget allows. The diagnostic records whether the best-effort send reported delivery. Other
     * failures are logged, and cancellation propagates.
     */
    private suspend fun requestPeerMicrophoneRepair(expectedRoom: Room) {
        val manager = LiveKitManagerV2.instance
        if (callType != 2 || channelType == WKChannelType.GROUP ||
            room !== expectedRoom || manager.room !== expectedRoom ||
            expectedRoom.remoteParticipants.size != 1 ||
            !peerRepairRequestBudget.tryAcquire()
        ) return
        try {
            val delivered =
                sendPeerRepairBestEffort(manager.stabilityPolicy.peerRepairTimeoutMs) {
                    CallAudioRepairProtocol.sendRepairRequest(expectedRoom)
                }
            RtcDiagnostics.report(
                applicationContext,
                manager.roomName,
                if (delivered) {
                    "peer_microphone_repair_requested"
                } else {
                    "peer_microphone_repair_send_failed"
                },
                "reconnecting",
                "remote_audio_unavailable",
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            Log.w("LianyuCall", "peer microphone repair request failed", exception)
        }
    }

    /**
     * Ready once the manager's target participant has an audio track. The wait gives up as soon as
     * the call ends or the room is replaced.
     */
    private suspend fun awaitRemoteAudioAfterPeerRepair(expectedRoom: Room): Boolean {
        val manager = LiveKitManagerV2.instance
        return awaitPeerAudioReadiness(
            shouldContinue = {
                !isExiting && room === expectedRoom && manager.room === expectedRoom
            },
            isReady = {
                manager.targetParticipant?.let { manager.getAudioTrack(it) } != null
            },
        )
    }

    /**
     * Answers only a request from the target participant, in a connected one-to-one audio call.
     * The user must want the microphone on, no reconnect may be pending, and the response budget
     * must allow it. The answer runs in a coroutine because enabling the microphone suspends.
     */
    private fun handlePeerMicrophoneRepairRequest(
        expectedRoom: Room,
        dataEvent: RoomEvent.DataReceived,
    ) {
        val manager = LiveKitManagerV2.instance
        if (CallAudioRepairProtocol.isRepairRequest(
                dataEvent.topic,
                dataEvent.data,
            ) && callType == 2 && channelType != WKChannelType.GROUP &&
            room === expectedRoom && manager.room === expectedRoom &&
            expectedRoom.remoteParticipants.size == 1 && microphoneDesiredEnabled &&
            !microphoneReconnectPending &&
            expectedRoom.state == Room.State.CONNECTED
        ) {
            val peer = manager.targetParticipant ?: return
            if (dataEvent.participant?.identity != peer.identity) return
            if (!peerRepairResponseBudget.tryAcquire()) return
            lifecycleScope.launch { answerPeerMicrophoneRepair(expectedRoom, manager) }
        }
    }

    private suspend fun answerPeerMicrophoneRepair(
        expectedRoom: Room,
        manager: LiveKitManagerV2,
    ) {
        // State is checked again because it may have changed between the event and this coroutine.
        // A failure to enable is ignored.
        if (isExiting || room !== expectedRoom || manager.room !== expectedRoom ||
            !microphoneDesiredEnabled ||
            expectedRoom.state != Room.State.CONNECTED
        ) return
        runCatching {
            expectedRoom.localParticipant.setMicrophoneEnabled(true)
        }
    }

    /**
     * For video calls, any non-video subscription or a reconnect counts as connected. For audio, a
     * target with an audio track marks the call connected, a target without one starts the wait,
     * and no target does nothing.
     */
    private fun restoreAudioReadinessOrVideoCall() {
        if (callType != 2) {
            handlePeerMediaConnected()
            return
        }
        val peer = LiveKitManagerV2.instance.targetParticipant
        when {
            peer != null && LiveKitManagerV2.instance.getAudioTrack(peer) != null -> {
                mediaReadinessPolicy.onRemoteAudioSubscribed()
                handlePeerMediaConnected()
            }
            peer != null -> waitForRemoteAudio()
        }
    }

    private fun initTargetRender(par: Participant) {
        val currentRoom = room ?: return
        // Video only: creates the small renderer without binding the local track first, then lets
        // rebindForegroundVideoRenderers attach both tracks.
        if (callType == 1 && !isExiting && LiveKitManagerV2.instance.room === currentRoom) {
            if (mineRender == null) {
                initFloatWindow(false)
            }
            rebindForegroundVideoRenderers(currentRoom)
        }
    }

    private fun showRemoteVideo(
        participant: Participant,
        subscribedTrack: VideoTrack? = null,
    ) {
        // Ignores a participant that has already left the room. The float window is created with
        // first true, so the local track is bound there. The first-frame check starts only once
        // the participant has a video track.
        val currentRoom = room ?: return
        if (isExiting || LiveKitManagerV2.instance.room !== currentRoom ||
            currentRoom.remoteParticipants.values.none { it.sid == participant.sid }
        ) return
        targetParticipant = participant
        if (mineRender == null) initFloatWindow(first = true)
        rebindForegroundVideoRenderers(currentRoom)
        if (LiveKitManagerV2.instance.getVideoTrack(participant) != null) {
            bindRemoteVideoWithFirstFrameCheck(participant)
        }
    }

    // Binds the remote track and checks that a first frame arrives, retrying once.
    private var remoteVideoBindingJob: Job? = null
    /**
     * Cancels any earlier check so only the latest one runs. The retrier receives a lookup of the
     * participant's current track by sid, a bind step that rewires both views, and an unbind step.
     * It also gets the first-frame wait and a guard that stops once the call ends, the room
     * changes or the participant leaves. Only RENDERED and FAILED are reported.
     */
    private fun bindRemoteVideoWithFirstFrameCheck(
        participant: Participant,
        subscribedTrack: VideoTrack? = null,
    ) {
        val currentRoom = room ?: return
        remoteVideoBindingJob?.cancel()
        remoteVideoBindingJob = lifecycleScope.launch {
            val result = remoteVideoBindingRetrier.bind(
                {
                    currentRoom.remoteParticipants.values
                        .firstOrNull { it.sid == participant.sid }
                        ?.let { LiveKitManagerV2.instance.getVideoTrack(it) }
                },
                { _ ->
                    rebindForegroundVideoRenderers(currentRoom)
                },
                { track ->
                    track.removeRenderer(wkVBinding.targetRender)
                },
                { track ->
                    awaitFirstRemoteVideoFrame(track)
                },
                {
                    !isExiting && room === currentRoom &&
                        currentRoom.remoteParticipants.values.any { it.sid == participant.sid }
                },
            )
            when (result) {
                VideoTrackBindingResult.RENDERED -> {
                    Log.i("ChangJiVideo", "caller received first remote video frame")
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.instance.roomName,
                        "remote_video_first_frame",
                        "connected",
                    )
                }
                VideoTrackBindingResult.FAILED -> {
                    Log.e("ChangJiVideo", "caller remote video first frame timed out after retry")
                    RtcDiagnostics.report(
                        applicationContext,
                        LiveKitManagerV2.instance.roomName,
                        "remote_video_first_frame_timeout",
                        "connected",
                        "render_timeout",
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Returns when a join is already running, the call is ending, there is no room config, or this
     * activity's room is not the manager's.
     */
    fun connect2Room() {
        if (initialConnectionJob?.isActive == true || isExiting) return
        val manager = LiveKitManagerV2.instance
        val roomConfig = manager.roomConfig ?: return
        val initialRoom = room ?: return
        if (manager.room !== initialRoom) return
        val callName = roomConfig.room_name
        ownedRoomName = callName
        initialConnectionJob = lifecycleScope.launch {
            try {
                // Endpoints are tried in order. Example with two candidates: index 0 fails and the
                // next-attempt step moves to index 1; when that fails, the index equals lastIndex,
                // so it returns null and the attempts stop. Each failure is reported as connecting
                // while another try follows, and as disconnected otherwise.
                val candidates = callRtcEndpoints(WKApiConfig.rtcUrl)
                var endpointIndex = 0
                RtcDiagnostics.report(
                    applicationContext,
                    callName,
                    "connect_start",
                    "connecting",
                    "",
                    "role=caller;host=${Uri.parse(candidates.first()).host}",
                )
                initialConnection.connect(
                    initialRoom,
                    manager.stabilityPolicy.connectTimeoutMs,
                    { _ ->
                        !isExiting && manager.room === room && manager.roomName == callName
                    },
                    { attemptRoom ->
                        connectCallRoom(
                            attemptRoom,
                            candidates[endpointIndex],
                            roomConfig.token,
                            manager.stabilityPolicy.connectTimeoutMs,
                        )
                    },
                    { _ ->
                        if (isExiting || manager.room !== room ||
                            endpointIndex >= candidates.lastIndex
                        ) {
                            null
                        } else {
                            endpointIndex += 1
                            room
                        }
                    },
                    { error, retrying ->
                        RtcDiagnostics.report(
                            applicationContext,
                            callName,
                            "connect_attempt_failed",
                            if (retrying) "connecting" else "disconnected",
                            error.javaClass.simpleName,
                            "role=caller;host=${Uri.parse(candidates[endpointIndex]).host}",
                        )
                    },
                )
                // A successful join is acted on only if the call was not ended or replaced while
                // connecting.
                if (!isExiting && manager.room === room && callName == manager.roomName) {
                    handleRoomConnected()
                }
            } catch (timeout: TimeoutCancellationException) {
                // After the join deadline, a one-to-one audio call tries media recovery without
                // peer repair; other calls show a timeout and end.
                if (!isExiting && manager.room === room && callName == manager.roomName) {
                    RtcDiagnostics.report(
                        applicationContext,
                        callName,
                        "initial_transport_timeout",
                        "disconnected",
                        "initial_join_deadline",
                    )
                    if (callType == 2 && channelType != WKChannelType.GROUP) {
                        room?.let { failedRoom ->
                            recoverAudioTransport(failedRoom, repairPeer = false)
                        }
                    } else {
                        exitReason = "initial_connect_timeout"
                        WKToastUtils.getInstance().showToast("通话连接超时，请稍后再试")
                        exitCalling()
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // A SecurityException gets a permission message and any other failure gets a
                // generic one; both end the call.
                if (!isExiting && manager.room === room && callName == manager.roomName) {
                    exitReason = "initial_connect_failed"
                    RtcDiagnostics.report(
                        applicationContext,
                        callName,
                        "connect_failed",
                        "disconnected",
                        "initial_join_exhausted",
                        "role=caller;errors=${callFailureClasses(exception)}",
                    )
                    WKToastUtils.getInstance().showToast(
                        if (exception is SecurityException) {
                            "通话权限不可用，请检查麦克风或相机权限"
                        } else {
                            "通话连接失败，请稍后重试"
                        },
                    )
                    exitCalling()
                }
            }
        }
    }

    /**
     * Runs once per room after it connects, in this order: keep-alive service, transport monitor,
     * then audio router binding before output is chosen. Next come the heartbeat, camera, local
     * video and microphone. Last are the remote-audio wait for audio calls and a delayed button
     * refresh.
     */
    private suspend fun handleRoomConnected() {
        if (roomConnectedHandled || room?.state != Room.State.CONNECTED) return
        roomConnectedHandled = true
        LiveKitManagerV2.instance.startKeepLiveService(applicationContext)
        room?.let(::startTransportMonitor)

        callAudioRouter.bind(room)
        if (preserveSelectedOutputOnConnect) {
            callAudioRouter.restoreSelection()
        } else {
            callAudioRouter.selectPreferredOutput()
        }
        LiveKitManagerV2.instance.startPeerHeartbeat()
        localParticipant = (room?.localParticipant ?: localParticipant)

        // The camera is turned on for video and off for audio, except on the first connect after a
        // relaunch. A NotImplementedError is caught and shown as a toast. The flag is cleared
        // either way, so later connects set the camera again.
        if (!keepCameraOnConnect) localParticipant?.let {
            try {
                it.setCameraEnabled(callType == 1)
            } catch (error: NotImplementedError) {
                Log.w("CameraAvailability", "Camera capturer unavailable", error)
                WKBaseApplication.getInstance().application?.let { application ->
                    Toast.makeText(
                        application,
                        "摄像头暂不可用，请检查权限或使用语音通话",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        keepCameraOnConnect = false
        if (callType == 1) {
            bindPublishedLocalVideoTrack()
        }
        publishMicrophone()
        if (callType == 2 && LiveKitManagerV2.instance.targetParticipant != null) {
            waitForRemoteAudio(room)
        }
        speakerphoneSelected = isSpeakerphoneSelected()
        syncActionStatusLater(200L)
    }

    /**
     * Skipped while a reconnect republish is pending or the room is not connected. The retrier
     * gets the enable call, a check of the room's real microphone state, and a guard. SUPERSEDED
     * means the guard stopped it, for example because the user muted.
     */
    private suspend fun publishMicrophone() {
        val expectedRoom = room ?: return
        if (microphoneReconnectPending || expectedRoom.state != Room.State.CONNECTED) return
        val participant = expectedRoom.localParticipant
        localParticipant = participant
        when (
            microphonePublishRetrier.publish(
                {
                    participant.setMicrophoneEnabled(true)
                },
                {
                    expectedRoom.localParticipant.isMicrophoneEnabled()
                },
                {
                    !isExiting && microphoneDesiredEnabled &&
                        !microphoneReconnectPending &&
                        expectedRoom.state == Room.State.CONNECTED &&
                        room === expectedRoom &&
                        LiveKitManagerV2.instance.room === expectedRoom
                },
            )
        ) {
            MicrophonePublishResult.PUBLISHED -> {
                if (room === expectedRoom) microphoneOperationFailed = false
                Log.i("LianyuCall", "caller microphone published")
                RtcDiagnostics.report(
                    applicationContext,
                    LiveKitManagerV2.instance.roomName,
                    "microphone_published",
                    "connected",
                )
            }
            MicrophonePublishResult.SUPERSEDED ->
                Log.i("LianyuCall", "caller microphone publish superseded by user intent")
            MicrophonePublishResult.FAILED -> {
                if (room === expectedRoom) microphoneOperationFailed = true
                Log.e("LianyuCall", "caller microphone publish failed after retry")
                RtcDiagnostics.report(
                    applicationContext,
                    LiveKitManagerV2.instance.roomName,
                    "microphone_publish_failed",
                    "connected",
                    "publish_failed",
                )
                WKToastUtils.getInstance().showToast("麦克风未能开启，对方可能听不到你说话")
            }
        }
    }

    /**
     * Does nothing until a local video track is published. The old and new tracks are first
     * detached from both views so one track is never drawn twice. The track goes to the small view
     * in mode 0 when it exists, otherwise to the big view, and clearImage drops the previous
     * track's last frame. Example: before the float window exists, local video shows full screen.
     */
    private fun bindPublishedLocalVideoTrack() {
        val participant = localParticipant ?: return
        val localTrack =
            LiveKitManagerV2.instance.getVideoTrack(participant) as? LocalVideoTrack ?: return
        mineVideoTrack?.removeRenderer(wkVBinding.targetRender)
        mineRender?.let { mineVideoTrack?.removeRenderer(it) }
        mineVideoTrack = localTrack
        localTrack.removeRenderer(wkVBinding.targetRender)
        mineRender?.let { localTrack.removeRenderer(it) }
        if (mineRender != null && showModal == 0) {
            mineRender?.clearImage()
            mineRender?.let { localTrack.addRenderer(it) }
        } else {
            wkVBinding.targetRender.clearImage()
            localTrack.addRenderer(wkVBinding.targetRender)
        }
    }

    /**
     * Cancels the remote first-frame check, detaches the remembered tracks, clears both views and
     * forgets the tracks, so initFloatWindow can set things up again.
     */
    fun releaseRender() {
        remoteVideoBindingJob?.cancel()
        remoteVideoBindingJob = null
        mineVideoTrack?.apply {
            removeRenderer(wkVBinding.targetRender)
        }

        targetVideoTrack?.apply {
            removeRenderer(wkVBinding.targetRender)
        }

        mineRender?.apply {
            mineVideoTrack?.removeRenderer(this)
            targetVideoTrack?.removeRenderer(this)
            clearImage()
        }

        wkVBinding.targetRender.clearImage()

        mineRender = null
        mineVideoTrack = null
        targetVideoTrack = null
    }

    /**
     * When the manager now holds another room, the activity only finishes: no report, no cancel
     * request and no teardown of that room.
     */
    fun exitCalling() {
        val manager = LiveKitManagerV2.instance
        val currentRoom = room
        if (currentRoom != null && manager.room !== currentRoom) {
            // Another room already owns the manager; finish without tearing it down.
            isExiting = true
            finishExitCalling()
            return
        }
        if (isExiting) return
        isExiting = true
        // The initial join is stopped and the renderers released before the server is told.
        initialConnectionJob?.cancel()
        releaseRender()
        val cancelCallName = ownedRoomName.ifEmpty {
            manager.roomConfig?.room_name.orEmpty()
        }
        RtcDiagnostics.report(
            applicationContext,
            cancelCallName,
            "call_exit",
            "disconnecting",
            exitReason,
        )
        if (cancelCallName.isNotEmpty()) {
            // The call counts as answered only if the peer joined and a start time exists; the
            // duration is in milliseconds. Example: a start of 10_000 and a current time of 70_000
            // give 60_000.
            var duration = 0L
            val startTimeMillis = LiveKitManagerV2.instance.startTimeMillis
            val answered = hasRemoteParticipantJoined && startTimeMillis > 0L
            if (answered) {
                duration = System.currentTimeMillis() - startTimeMillis
            }

            // Success and failure both finish. The delayed post below also finishes if neither
            // arrives within 1.5 s, and the later of these does nothing.
            LiveKitModel.getInstance().videoCallCancel(cancelCallName,
                "",
                answered,
                duration,
                object : IRequestResultListener<CommonResponse?> {
                override fun onSuccess(result: CommonResponse?) {
                    runOnUiThread {
                        finishExitCalling()
                    }
                }


                override fun onFail(code: Int, msg: String?) {
                    WKLogUtils.e("LiveVideoCallingActivity cancel failed: $code $msg")
                    runOnUiThread {
                        finishExitCalling()
                    }
                }
            })

            //做个兜底，
            wkVBinding.root.postDelayed(
                {
                    finishExitCalling()
                }, CANCEL_REQUEST_TIMEOUT_MS
            )
        } else {
            // With no call name there is nothing to cancel, so teardown happens at once.
            finishExitCalling()
        }
    }

    /**
     * Cancels this activity's jobs and passes the room to the manager's exitCallingIfCurrent. It
     * then cancels the whole lifecycle scope so remaining coroutines stop, and finishes.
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
     * This override minimizes the call instead of ending it.
     */
    override fun scrollToFinishActivity() {
        LiveKitManagerV2.instance.minimize(this@LiveVideoCallingActivity)
    }

    /**
     * Leaving the app marks the call minimized, which keeps onDestroy from ending it. The call is
     * also kept alive in the background with the in-app bubble.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isFinishing || isExiting) {
            return
        }
        val manager = LiveKitManagerV2.instance
        manager.isMinimized = true
        manager.startKeepLiveService(applicationContext)
        InAppCallBubble.showWhenPossible()
    }

    /**
     * Starts the keep-alive service while this activity still owns a configured, running call.
     */
    override fun onPause() {
        val manager = LiveKitManagerV2.instance
        if (!isFinishing && !isExiting && room != null && manager.room === room &&
            manager.roomConfig != null
        ) {
            manager.startKeepLiveService(applicationContext)
        }
        super.onPause()
    }

    /**
     * The router and renderers are released first. The call ends only when the destruction is not
     * a configuration change, the call is not minimized and no exit is under way, so a minimized
     * call outlives this activity.
     */
    override fun onDestroy() {
        EndpointManager.getInstance().remove("live_video_peer_accepted")
        callAudioRouter.release()
        releaseRender()
        super.onDestroy()
        // 语音、视频设备断开连接
        if (!isChangingConfigurations && !LiveKitManagerV2.instance.isMinimized && !isExiting) {
            exitCalling()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WKLogUtils.d("guoxc : onDestroy  isMinimized " + LiveKitManagerV2.instance.isMinimized)
    }

    /**
     * Only video calls take the new participant as the target here.
     */
    private fun onParticipantConnected(participant: Participant) {
        wkVBinding.tvTargetStatus.visibility = View.VISIBLE
        hasRemoteParticipantJoined = true
        participantDisconnectedAt = 0
        if (callType == 1) {
            targetParticipant = participant
        }
        updateGroupParticipantStatus()
    }

    /**
     * Only a remote leaving an audio call counts. The readiness wait is cancelled so no recovery
     * starts while the peer is away.
     */
    private fun onParticipantDisconnected(participant: Participant) {
        if (callType == 2 &&
            participant.sid != localParticipant?.sid
        ) {
            participantDisconnectedAt = SystemClock.elapsedRealtime()
            mediaReadinessJob?.cancel()
            wkVBinding.tvTargetStatus.visibility = View.VISIBLE
            wkVBinding.tvTargetStatus.text = "对方暂时断连，等待恢复…"
        }
        updateGroupParticipantStatus()
    }

    /**
     * Waits 100 ms and then reads the room field again. If recovery swapped in a new room, that
     * room's state decides, and the call ends only if it is still disconnected.
     */
    private fun onRoomDisconnected() {
        lifecycleScope.launch {
            delay(100)
            if (room?.state == Room.State.DISCONNECTED) {
                WKLogUtils.d("room DISCONNECTED")
                if (isExiting) return@launch
                exitCalling()
            }
        }
    }

    /**
     * In an audio call, the reconnect label is skipped while the peer is marked away, so the
     * peer-disconnected text stays.
     */
    private fun onRoomReconnecting() {
        if (callType != 2 || participantDisconnectedAt == 0L) {
            wkVBinding.tvTargetStatus.text = "连接波动，正在重连…"
        }
    }

    /**
     * After a reconnect, the audio route and microphone are restored, the local video is rebound
     * for video calls, and the peer's media is checked again.
     */
    private fun onRoomReconnected() {
        lifecycleScope.launch {
            restoreAudioAfterReconnect()
            if (callType == 1) {
                bindPublishedLocalVideoTrack()
            }
            restoreAudioReadinessOrVideoCall()
        }
    }

    /**
     * May be called off the UI thread, so the label change is posted. It applies only to audio
     * calls whose peer media has not yet arrived.
     */
    private fun onPeerAccepted() {
        runOnUiThread {
            if (!hasRemoteParticipantJoined && callType == 2) {
                wkVBinding.tvTargetStatus.visibility = View.VISIBLE
                wkVBinding.tvTargetStatus.text = "对方已接听，正在连接…"
            }
        }
    }

    // 切换大小画面
    private fun showModal() {
        // Only flips the mode; callers rebind the views themselves.
        showModal = if (showModal == 0) 1 else 0
    }

    private var showModal = 0 //0对方画面大 1自己的画面大

    /**
     * Visibility is set here first; the rebind then recomputes it from the real camera states.
     */
    private fun changeShowModal() {
        showModal()
        if (showModal == 0) {
            wkVBinding.targetRender.visibility = View.INVISIBLE
            mineRender?.visibility = View.VISIBLE
        } else {
            wkVBinding.targetRender.visibility = View.VISIBLE
            mineRender?.visibility = View.VISIBLE
        }
        room?.let(::rebindForegroundVideoRenderers)
    }

    /**
     * With no participant, the buttons show microphone and camera off.
     */
    private fun syncActionStatus() {
        if (localParticipant == null) {
            localParticipant = room?.localParticipant
        }
        renderMicState(localParticipant?.isMicrophoneEnabled() ?: false)

        val cameraEnabled = localParticipant?.isCameraEnabled() ?: false
        renderCameraState(cameraEnabled)
        renderSpeakerState(isSpeakerphoneSelected())
    }

    /**
     * Reads the state after a delay: 120 ms by default, and 200 ms from handleRoomConnected and
     * the reconnect path.
     */
    private fun syncActionStatusLater(delayMs: Long = 120L) {
        lifecycleScope.launch {
            delay(delayMs)
            syncActionStatus()
        }
    }

    /**
     * The selected icon state means off, so it is the inverse of enabled; the speaker renderer
     * below uses the same rule.
     */
    private fun renderMicState(enabled: Boolean) {
        wkVBinding.ivMicStatus.isSelected = !enabled
        wkVBinding.tvMicStatus.text = if (enabled) "麦克风已开" else "麦克风已关"
    }

    private fun renderSpeakerState(enabled: Boolean) {
        wkVBinding.ivSpeakerStatus.isSelected = !enabled
        wkVBinding.tvSpeakerStatus.text = if (enabled) "扬声器已开" else "扬声器已关"
    }

    /**
     * Off in mode 1 hides only targetRender, which holds the local video in that mode.
     */
    private fun renderCameraState(enabled: Boolean) {
        wkVBinding.ivCameraStatus.isSelected = !enabled
        wkVBinding.tvCameraStatus.text = if (enabled) "摄像头已开" else "摄像头已关"
        // 控制显示
        if (enabled) {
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
     * Audio output is restored to the captured selection. microphoneReconnectPending is set before
     * the job is launched, so publishing and repair answers wait until it runs. The job
     * republishes only if its generation is still the latest, the room is unchanged and the user
     * wants the microphone on.
     */
    private suspend fun restoreAudioAfterReconnect() {
        val expectedRoom = room ?: return
        localParticipant = expectedRoom.localParticipant
        callAudioRouter.bind(room)
        callAudioRouter.restoreSelection()
        syncActionStatusLater(200L)

        microphoneReconnectPending = true
        val generation = ++microphoneReconnectGeneration
        microphoneReconnectJob?.cancel()
        microphoneReconnectJob =
            lifecycleScope.launch {
                if (isExiting || microphoneReconnectGeneration != generation ||
                    room !== expectedRoom ||
                    LiveKitManagerV2.instance.room !== expectedRoom
                ) return@launch
                microphoneReconnectPending = false
                if (microphoneDesiredEnabled) {
                    publishMicrophone()
                }
                syncActionStatus()
            }
    }

    /**
     * 处理权限申请
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        // Register for activity result
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                var anyDenied = false
                // Each denied permission gets its own toast, and the callback runs only when none
                // was denied.
                permissions.entries.forEach {
                    if (!it.value) {
                        anyDenied = true
                        Toast.makeText(this, "Missing permission: ${it.key}", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                if (!anyDenied) {
                    // All permissions granted, execute the callback
                    onHasPermissions()
                }
            }

        // Video calls need the microphone and camera; audio calls need only the microphone.
        val permissions = if (callType == 1) {
            listOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
            )
        } else {
            listOf(
                Manifest.permission.RECORD_AUDIO,
            )
        }

        // Check for permissions
        val permissionsToRequest = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
        }.toTypedArray()

        // Only permissions not yet granted are requested; with none missing, the callback runs at
        // once without a prompt.
        if (permissionsToRequest.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToRequest)
        } else {
            // All permissions already granted
            onHasPermissions()
        }
    }
}
