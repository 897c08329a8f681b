/*
 * Keeps the single process-wide state of one call: the LiveKit room, the caller or callee
 * configuration, the channel the call belongs to, and the timers and coroutines tied to that room.
 * A room is created by createVideoRoom or createAcceptVideoRoom, may be swapped for a fresh one by
 * the two replaceRoom methods, and is torn down by exitCalling, which also clears every call
 * field. Many methods compare the room they were given with the current room by identity and do
 * nothing once it has changed, so work started for an old room cannot touch a newer one. For
 * non-group calls a lossy heartbeat data message is sent every ten seconds once started, and a
 * peer that has beaten once but then stays silent for 35 seconds ends the call. Krisp noise
 * cancellation is prepared at init and attached to rooms once it is ready.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.telrenix.im.livekit.services.AcceptRes
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitForegroundService
import com.chat.base.common.WKCommonModel
import com.chat.base.config.WKConfig
import com.chat.base.utils.WKLogUtils
import com.lorvevan.wukongim.entity.WKChannelType
import com.lorvevan.wukongim.utils.DateUtils
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.ReconnectType
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.audio.krisp.KrispAudioProcessor
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only the application context is stored, taken in init, so the lint check for context fields held
 * by this singleton is suppressed.
 */
@SuppressLint("StaticFieldLeak")
class LiveKitManagerV2 {

    /**
     * Null between calls. Callers keep the room they started with and pass it back, and the
     * methods below compare it with this field by identity to notice a replaced room or an ended
     * call.
     */
    var room: Room? = null
    /**
     * Its token is used by activeCallToken only when acceptConfig is null.
     */
    var roomConfig: CreateRoomRes? = null //创建房间时(主叫)的需要的配置信息
    var acceptConfig: AcceptRes? = null //被叫接收房间时需要的配置信息
    /**
     * Set only by createAcceptVideoRoom and exitCalling; selectedPeerAudioReadiness reads it, and
     * reading it before either has run throws UninitializedPropertyAccessException.
     */
    lateinit var roomName: String
    lateinit var channelName: String
    lateinit var channelId: String
    /**
     * Compared with WKChannelType.GROUP to leave group calls out of heartbeats and room
     * replacement; exitCalling resets it to 0.
     */
    var channelType: Byte = 0
    /**
     * 1 selects the video room options and 2 is the one-to-one audio case that media recovery
     * accepts; exitCalling resets it to 0.
     */
    var callType:Int = 0

    //被叫方是否接听电话
    var peerAccepted:Boolean = false
    /**
     * Configured with the audio wait of each new call, told when media recovery swaps the room,
     * and reset by exitCalling.
     */
    internal val callMediaReadinessPolicy = CallMediaReadinessPolicy()
    internal val microphoneIntent = CallMicrophoneIntent()
    /**
     * Replaced at the start of each call by prepareCallStability, so a new policy read from app
     * config applies per call.
     */
    internal var stabilityPolicy = CallStabilityPolicy()
    /**
     * Holds 2 only until the first call; afterwards it is the policy's maxRecoveries, or 0 when
     * the policy is disabled.
     */
    internal var recoveryBudget = CallRecoveryBudget(2)
    /*** 通话开始时间*/
    var startTimeMillis:Long = 0

    //最小化还是和最大化
    var isMinimized:Boolean = false;

    /**
     * Non-null while the duration ticker runs; startDurationTicker cancels the previous one before
     * creating another.
     */
    var durationTimer: Timer? = null

    /**
     * Replaced by a fresh scope in every startPeerHeartbeat and cancelled as a whole in
     * stopPeerHeartbeat, so both heartbeat coroutines stop together.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val noiseCancellationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main.immediate runs setMicrophoneEnabled on the main thread, starting at once when the
     * caller is already there.
     */
    private val microphoneScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var heartbeatJob: Job? = null
    private var heartbeatEventJob: Job? = null
    /**
     * The room the running heartbeat jobs belong to; lets startPeerHeartbeat skip a second start
     * for the same room and lets pausePeerHeartbeatForReconnect ignore stale rooms.
     */
    private var heartbeatRoom: Room? = null
    private var applicationContext: Context? = null
    @Volatile
    internal var heartbeatNegotiated = false
    @Volatile
    internal var lastPeerHeartbeatAt = 0L
    @Volatile
    private var krispAudioProcessor: KrispAudioProcessor? = null
    @Volatile
    private var noiseCancellationReady = false


    companion object {
        /**
         * The loop also checks the timeout only once per interval, so a silent peer is dropped
         * between 35 and about 45 seconds after its last beat.
         */
        private const val HEARTBEAT_INTERVAL_MS = 10_000L
        private const val HEARTBEAT_TIMEOUT_MS = 35_000L
        private const val HEARTBEAT_TOPIC = "changji.call.heartbeat.v1"
        /**
         * Incoming data counts as a beat only when both the topic and these exact bytes match,
         * compared with contentEquals.
         */
        internal val HEARTBEAT_PAYLOAD = "alive".toByteArray()
        /**
         * Renames the generated getter to instance() so it does not clash with the explicit
         * getInstance() below on the JVM.
         */
        @get:JvmName("instance")
        val instance: LiveKitManagerV2 by lazy { LiveKitManagerV2() }
        fun getInstance(): LiveKitManagerV2 {
            return instance
        }
    }

    /**
     * Runs only when a new room is created, before it exists. The policy is read from the app
     * config already held; the request at the end only affects later calls.
     */
    private fun prepareCallStability() {
        microphoneIntent.resetForNewCall()
        stabilityPolicy = CallStabilityPolicy.from(WKConfig.getInstance().appConfig?.call_stability)
        recoveryBudget = CallRecoveryBudget(if (stabilityPolicy.enabled) stabilityPolicy.maxRecoveries else 0)
        callMediaReadinessPolicy.configure(stabilityPolicy.audioWaitMs, Int.MAX_VALUE)
        WKCommonModel.getInstance().getAppConfig(null)
    }

    /**
     * Must run before a heartbeat timeout can end a call, since that path uses applicationContext
     * and does nothing while it is null.
     */
    fun init(context: Context) {
        applicationContext = context.applicationContext
        InAppCallBubble.init(context)
        initializeNoiseCancellation(context.applicationContext)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun initializeNoiseCancellation(context: Context) {
        // If the processor cannot be created, krispAudioProcessor stays null and every room keeps
        // the default WebRTC audio processing.
        val processor = try {
            KrispAudioProcessor.getInstance(context)
        } catch (error: Exception) {
            Log.w("ChangJiNoiseCancellation", "Krisp processor creation failed", error)
            return
        }

        // Stored before init completes; the ready flag, not this field, decides whether it can be
        // attached.
        krispAudioProcessor = processor
        noiseCancellationScope.launch {
            try {
                processor.init()
                noiseCancellationReady = true
                // Covers the room that exists when init finishes; rooms created later attach it
                // themselves at creation.
                attachNoiseCancellation(room)
                Log.i("ChangJiNoiseCancellation", "Krisp noise cancellation initialized")
            } catch (error: Exception) {
                // Clearing both fields makes later attachNoiseCancellation calls return early.
                noiseCancellationReady = false
                krispAudioProcessor = null
                Log.w(
                    "ChangJiNoiseCancellation",
                    "Krisp initialization failed; using WebRTC audio processing",
                    error
                )
            }
        }
    }

    /**
     * Every room gets an AudioSwitchHandler here, which flipAudioDevice relies on when it casts
     * room.audioHandler.
     */
    private fun createAudioOptions(context: Context): AudioOptions {
        return AudioOptions(
            AudioType.CallAudioType(),
            AudioSwitchHandler(context),
        )
    }

    /**
     * A no-op until the processor is ready or without a room; an attach error is only logged and
     * the room keeps WebRTC processing.
     */
    private fun attachNoiseCancellation(targetRoom: Room?) {
        val processor = krispAudioProcessor ?: return
        if (!noiseCancellationReady || targetRoom == null) return
        try {
            targetRoom.audioProcessingController.setCapturePostProcessing(processor)
        } catch (error: Exception) {
            Log.w(
                "ChangJiNoiseCancellation",
                "Krisp attachment failed; using WebRTC audio processing",
                error
            )
        }
    }

    fun dismissNotify() {}

    /**
     * 创建视频房间
     */
    fun createVideoRoom(
        context: Context,
        newchannelName: String,
        newchannelId: String,
        newchannelType: Byte,
        newcallType:Int,
    ): Room? {
        // A room is built only when none exists; otherwise the existing room is returned with its
        // original options and only the channel fields change. For example, a call of type 1 after
        // an audio room keeps the audio room.
        if(room == null){
            peerAccepted = false
            prepareCallStability()
            // callType 1 = video call
            val videoOption = if(newcallType == 1) videoRoomOptions else audioRoomOptions
            room = LiveKit.create(
                context.applicationContext,
                videoOption,
                overrides = LiveKitOverrides(audioOptions = createAudioOptions(context)),
            )
            attachNoiseCancellation(room)
            // Any reconnect rebuilds the whole connection rather than resuming the old session.
            room?.reconnectionType = ReconnectType.FORCE_FULL_RECONNECT
        }

        channelName = newchannelName
        channelId = newchannelId
        channelType = newchannelType
        callType = newcallType
        return room
    }

    /***
     * 接受通话创建房间
     */
    fun createAcceptVideoRoom(
        context: Context,
        newroomName: String,
        newchannelName: String,
        newchannelId: String,
        newchannelType: Byte,
        newcallType:Int,
    ): Room? {
        // Same reuse rule as createVideoRoom; this path also records the room name that
        // selectedPeerAudioReadiness checks.
        if(room == null){
            peerAccepted = false
            prepareCallStability()
            val videoOption = if(newcallType == 1) videoRoomOptions else audioRoomOptions
            room = LiveKit.create(
                context.applicationContext,
                videoOption,
                overrides = LiveKitOverrides(audioOptions = createAudioOptions(context)),
            )
            attachNoiseCancellation(room)
            room?.reconnectionType = ReconnectType.FORCE_FULL_RECONNECT
        }

        roomName = newroomName
        channelName = newchannelName
        channelId = newchannelId
        channelType = newchannelType
        callType = newcallType
        return room
    }

    /**
     * Synchronized with the other room-swapping methods so the identity check and the swap cannot
     * interleave. Returns null and changes nothing when the room is stale, the call is not
     * one-to-one audio, or there is no token.
     */
    @Synchronized
    fun replaceRoomForMediaRecovery(
        context: Context,
        expectedRoom: Room,
    ): Room? {
        // only one-to-one audio calls (callType 2, channelType other than 2) are recovered
        if (room !== expectedRoom ||
            callType != 2 ||
            channelType == WKChannelType.GROUP ||
            activeCallToken().isNullOrBlank()
        ) {
            return null
        }

        // A creation failure returns null before anything changes, so the old room stays current.
        val replacement = try {
            LiveKit.create(
                context.applicationContext,
                audioRoomOptions,
                overrides = LiveKitOverrides(
                    audioOptions = createAudioOptions(context.applicationContext),
                ),
            ).also { created ->
                attachNoiseCancellation(created)
                created.reconnectionType = ReconnectType.FORCE_FULL_RECONNECT
            }
        } catch (error: Exception) {
            Log.e("LianyuCall", "failed to create replacement room for media recovery", error)
            return null
        }

        // Heartbeats are stopped before the swap; they are not restarted here, so the caller has
        // to start them for the new room.
        stopPeerHeartbeat()
        room = replacement
        callMediaReadinessPolicy.onRoomReplaced()
        try {
            // The old room is dropped only after the new one is current; errors while releasing it
            // are logged and the replacement is still returned.
            expectedRoom.disconnect()
            expectedRoom.release()
        } catch (error: Exception) {
            Log.w("LianyuCall", "failed to release replaced media room", error)
        }
        return replacement
    }

    @Synchronized
    fun replaceRoomForInitialConnection(
        context: Context,
        expectedRoom: Room,
    ): Room? {
        // Unlike media recovery, any call type qualifies, and an exception from LiveKit.create is
        // not caught, so it reaches the caller with the old room still current.
        if (room !== expectedRoom ||
            activeCallToken().isNullOrBlank() ||
            channelType == WKChannelType.GROUP
        ) {
            return null
        }

        val replacement = LiveKit.create(
            context.applicationContext,
            if (callType == 1) videoRoomOptions else audioRoomOptions,
            overrides = LiveKitOverrides(audioOptions = createAudioOptions(context.applicationContext)),
        ).also { created ->
            attachNoiseCancellation(created)
            created.reconnectionType = ReconnectType.FORCE_FULL_RECONNECT
        }
        stopPeerHeartbeat()
        room = replacement
        try {
            expectedRoom.disconnect()
            expectedRoom.release()
        } catch (error: Exception) {
            Log.w("LianyuCall", "old initial transport cleanup: ${error.javaClass.simpleName}")
        }
        return replacement
    }

    /**
     * Lets a callback tied to an old room end the call only while that room is still current;
     * exitCalling re-enters the same monitor.
     */
    @Synchronized
    fun exitCallingIfCurrent(context: Context, expectedRoom: Room): Boolean {
        if (room !== expectedRoom) return false
        exitCalling(context)
        return true
    }

    /**
     * True while any part of a call exists, including the time before a room is created or after
     * configs arrive.
     */
    fun hasActiveCallForProtection(): Boolean =
        room != null || roomConfig != null || acceptConfig != null

    /**
     * The callee's token wins when both configs are set.
     */
    fun activeCallToken(): String? = acceptConfig?.token ?: roomConfig?.token

    /** The callee has accepted this call. */
    val isAcceptedState: Boolean get() = acceptConfig != null

    /** Publishes the microphone as the user wants it, if room is still the call's room. */
    fun publishMicrophoneIntentIfCurrent(room: Room): Deferred<Boolean>? =
        ensureMicrophoneIntentIfCurrent(room, microphoneIntent.enabled)

    /**
     * Returns null, without changing the wanted state, when the room is stale or not yet
     * connected; otherwise records the wanted state and returns the pending result of
     * setMicrophoneEnabled.
     */
    fun ensureMicrophoneIntentIfCurrent(room: Room, microphone: Boolean): Deferred<Boolean>? {
        if (this.room !== room || room.state != Room.State.CONNECTED) return null
        if (microphoneIntent.enabled != microphone) microphoneIntent.enabled = microphone
        return microphoneScope.async { room.localParticipant.setMicrophoneEnabled(microphone) }
    }

    /** The microphone is wanted and published. */
    fun isMicrophoneIntentConfirmed(): Boolean =
        microphoneIntent.enabled && room?.localParticipant?.isMicrophoneEnabled() == true

    /** Answers a peer's repair request with a heartbeat, so the peer knows this side is there. */
    suspend fun sendPeerRepairBestEffort(): Boolean {
        // Returns false when no room exists; otherwise hands the peer repair timeout and a lossy
        // heartbeat publish to the two-argument overload.
        val current = room ?: return false
        return sendPeerRepairBestEffort(stabilityPolicy.peerRepairTimeoutMs) {
            current.localParticipant.publishData(HEARTBEAT_PAYLOAD, DataPublishReliability.LOSSY, HEARTBEAT_TOPIC)
        }
    }

    /** Whether the peer of this call is in the room, and whether its audio is subscribed. */
    fun selectedPeerAudioReadiness(roomName: String): Pair<Boolean, Boolean> {
        // The first value is whether the room name matches and a peer exists, the second whether
        // its microphone track is present. A different room name or no remote participant gives
        // (false, false).
        val target = targetParticipant
        if (roomName != this.roomName || target == null) return false to false
        return true to (getAudioTrack(target) != null)
    }

    /**
     * Returns without change for group calls or when a heartbeat is already running for the
     * current room, so repeated calls are harmless.
     */
    fun startPeerHeartbeat() {
        val targetRoom = room ?: return
        if (channelType == WKChannelType.GROUP ||
            (heartbeatRoom === targetRoom && heartbeatJob?.isActive == true)
        ) {
            return
        }
        stopPeerHeartbeat()
        heartbeatRoom = targetRoom
        // A fresh scope per start lets stopPeerHeartbeat cancel everything at once.
        val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = monitorScope
        heartbeatEventJob = monitorScope.launch {
            // Collection runs until the job or scope is cancelled; it never ends on its own.
            targetRoom.events.events.collect { event ->
                if (event is RoomEvent.DataReceived &&
                    event.topic == HEARTBEAT_TOPIC &&
                    event.data.contentEquals(HEARTBEAT_PAYLOAD)
                ) {
                    if (!heartbeatNegotiated) {
                        Log.i("ChangJiCallHeartbeat", "peer heartbeat negotiated")
                    }
                    heartbeatNegotiated = true
                    lastPeerHeartbeatAt = SystemClock.elapsedRealtime()
                }
            }
        }
        heartbeatJob = monitorScope.launch {
            // The loop ends by itself once the room is replaced or cleared.
            while (isActive && room === targetRoom) {
                try {
                    // A publish that hangs is given up after one second, so the timeout check
                    // below still runs every cycle.
                    withTimeoutOrNull(1_000L) {
                        targetRoom.localParticipant.publishData(
                            data = HEARTBEAT_PAYLOAD,
                            reliability = DataPublishReliability.LOSSY,
                            topic = HEARTBEAT_TOPIC,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    WKLogUtils.d("call heartbeat publish failed: ${error.message}")
                }

                if (heartbeatNegotiated &&
                    SystemClock.elapsedRealtime() - lastPeerHeartbeatAt >= HEARTBEAT_TIMEOUT_MS
                ) {
                    Log.w("ChangJiCallHeartbeat", "peer heartbeat timed out")
                    // The condition is checked again on the main thread because a beat or a room
                    // change may arrive before it runs.
                    withContext(Dispatchers.Main) {
                        if (room === targetRoom &&
                            heartbeatNegotiated &&
                            SystemClock.elapsedRealtime() - lastPeerHeartbeatAt >= HEARTBEAT_TIMEOUT_MS
                        ) {
                            // Does nothing when init was never called.
                            applicationContext?.let(::exitCalling)
                        }
                    }
                    // Leaves the loop once the call exited or the room changed; after a late beat
                    // the heartbeats go on.
                    if (room !== targetRoom) break
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Clearing the negotiated flag disarms the timeout while reconnecting; it re-arms at the
     * peer's next beat.
     */
    @Synchronized
    fun pausePeerHeartbeatForReconnect() {
        if (heartbeatRoom !== room) return
        heartbeatNegotiated = false
        lastPeerHeartbeatAt = 0L
    }

    @Synchronized
    fun restartPeerHeartbeatAfterReconnect() {
        if (channelType == WKChannelType.GROUP) return
        stopPeerHeartbeat()
        startPeerHeartbeat()
    }

    /**
     * Example: negotiated with the last beat 20 s ago gives true, 40 s ago gives false; never
     * negotiated always gives false.
     */
    fun isPeerHeartbeatAlive(): Boolean =
        heartbeatNegotiated &&
            SystemClock.elapsedRealtime() - lastPeerHeartbeatAt < HEARTBEAT_TIMEOUT_MS

    /**
     * Also clears heartbeatRoom and the negotiated state, so the next start waits for a new first
     * beat.
     */
    private fun stopPeerHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatEventJob?.cancel()
        scope.cancel()
        heartbeatJob = null
        heartbeatEventJob = null
        heartbeatRoom = null
        heartbeatNegotiated = false
        lastPeerHeartbeatAt = 0L
    }

    /**
     * Evaluated on every read, so each room gets a new options object.
     */
    val videoRoomOptions
        get() = VideoCallConfiguration.roomOptions()

    /**
     * Audio is published at 20 kbps with DTX, which sends less data during silence.
     */
    val audioRoomOptions
        get() = RoomOptions(
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = true,
                echoCancellation = true,
                autoGainControl = true,
                highPassFilter = true,
                typingNoiseDetection = true,
            ),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = 20_000,
                dtx = true,
            ),
        )

    /**
     * 获取视频轨道
     */
    fun getVideoTrack(participant: Participant): VideoTrack?{
        // Null when there is no camera publication or its track is not a VideoTrack.
        return participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
    }

    /**
     * 获取音频轨道
     */
    fun getAudioTrack(participant: Participant): AudioTrack?{
        return participant.getTrackPublication(Track.Source.MICROPHONE)?.track as? AudioTrack
    }


    // region 语音保活
    /***
     * 通话保活服务
     */
    fun startKeepLiveService(context: Context?): Boolean {
        // Returns true only when the service start call returns a component name. A one-to-one
        // call without RECORD_AUDIO returns false, while a group audio call starts the service
        // anyway.
        if(context == null){
            return false
        }
        if (room != null && (callType == 2 || callType == 1)){
            // audio permission allow
            val enabled = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            // group audio call may keep running without the audio permission
            val groupAudioCall = channelType == WKChannelType.GROUP && callType == 2
            // start service
            if(enabled || groupAudioCall){
                try {
                    val intent = Intent(context, LiveKitForegroundService::class.java)
                    // From Android O on, startForegroundService is used; a rejected start is
                    // logged and falls through to false.
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent) != null
                    } else {
                        context.startService(intent) != null
                    }
                } catch (error: Exception) {
                    Log.w("ChangJiCall", "Call foreground start rejected: ${error.javaClass.simpleName}")
                }
            }
        }
        return false
    }

    /**
     * 停止保活服务
     */
    fun stopKeepService(context: Context?){
        // Errors from stopService are printed and swallowed, so exitCalling always continues.
        if(context == null)return
        try {
            val intent = Intent(context, LiveKitForegroundService::class.java)
            context.stopService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // endregion

    /**
     * 获取对方参与者
     */
    val targetParticipant :Participant? get() {
       // The first remote participant in map iteration order, or null when none has joined.
       return room?.remoteParticipants?.values?.elementAtOrNull(0)
    }

    /***
     * 显示通话UI界面
     */
    fun maximize(){
        isMinimized = false;
        // 隐藏气泡
        InAppCallBubble.hide()
    }

    /***
     * 最小化显示应用以及气泡显示
     */
    fun minimize(activity:Activity):Boolean{
        // Fails without a room, or when the keep-alive service cannot start, after showing a
        // toast; the call screen then stays open.
        if(room == null){
            return false
        }
        if (!startKeepLiveService(activity.applicationContext)) {
            Toast.makeText(
                activity,
                R.string.call_background_unavailable,
                Toast.LENGTH_SHORT,
            ).show()
            return false
        }
        isMinimized = true

        // 返回之前最小化的任务
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
            // The launcher intent with these flags brings the app's existing task to the front
            // rather than starting a new one.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }?.let(activity::startActivity)
        activity.finish()
        // 将最小化应用
        InAppCallBubble.showWhenPossible()
        return true
    }

    /***
     * 退出通话
     */
    @Synchronized
    fun exitCalling(context: Context) {
        // Heartbeats stop first so their loop cannot call back into this method; the room is then
        // disconnected and released, and every call field is cleared.
        stopPeerHeartbeat()
        callMediaReadinessPolicy.reset()
        room?.let {
            it.disconnect()
            it.release()
            room = null
            // The start time is reset only when a room existed.
            startTimeMillis = 0
        }
        GGVideoApplication.getInstance().stopRinging()
        stopKeepService(context)
        // Reset call state
        roomName = ""
        channelName = ""
        channelId = ""
        channelType = 0
        callType = 0
        roomConfig = null
        acceptConfig = null
        peerAccepted = false
        isMinimized = false
        // 销毁悬浮窗
        InAppCallBubble.hide();
    }



    // region 计时
    /**
     * @param callBack 回调当前通话时长
     * 开始计时
     */
    @Synchronized
    fun startDurationTicker(callBack: (durationText :String)->Unit) {
        // Stopping first keeps at most one ticker. Ticks run every 1000 ms on the Timer's own
        // thread, the first at once, so the callback must switch threads itself for UI work.
        stopDurationTicker()
        durationTimer = Timer()
        durationTimer?.schedule(object: TimerTask() {
            override fun run() {
                if (startTimeMillis > 0) {
                    // Example: 65,400 ms elapsed converts to 65 seconds; while startTimeMillis is
                    // 0 nothing is reported.
                    val elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis
                    val duration:String = DateUtils.formatDuration(TimeUnit.MILLISECONDS.toSeconds(elapsedTimeMillis))
                    if(!TextUtils.isEmpty(duration)){
                        callBack(duration)
                    }
                }
            }
        }, 0, 1000)
    }

    /***
     * 停止计时
     */
    @Synchronized
    fun stopDurationTicker(){
        durationTimer?.cancel()
        durationTimer = null
    }
    // endregion

    // region Flip
    /**
     * 反转摄像头
     */
    fun flipCamera(room:Room) {
        // Returns without change when no local camera track is published.
        val track =
            room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return

        // Positions other than front and back pass null to switchCamera.
        val newPosition = when (track.options.position) {
            CameraPosition.FRONT -> CameraPosition.BACK
            CameraPosition.BACK -> CameraPosition.FRONT
            else -> {
                null
            }
        }
        track.switchCamera(position = newPosition)
    }
    /*** 反转音频设备*/
    fun flipAudioDevice(room:Room):String? {
        // The cast throws ClassCastException for any other handler type; rooms made here all use
        // AudioSwitchHandler.
        val audioSwitchHandler: AudioSwitchHandler = room.audioHandler as AudioSwitchHandler
        val audioDevices = audioSwitchHandler.availableAudioDevices
        var selectedDevice = audioSwitchHandler.selectedAudioDevice
        WKLogUtils.d("devuser ---- flipAudioDevice --selectedAudioDevice ${selectedDevice?.name}")
        // Speakerphone switches to the earpiece; any other device, or none, switches to the
        // speakerphone. When the target is not available, the current device's name, possibly
        // null, is returned unchanged.
        if(selectedDevice?.name == "Speakerphone"){
            val ear = audioDevices.firstOrNull { it.name == "Earpiece" }
            if(ear != null){
                audioSwitchHandler.selectDevice(ear)
                return ear.name
            }
        }else{
            val speaker= audioDevices.firstOrNull { it.name == "Speakerphone" }
            if(speaker != null){
                audioSwitchHandler.selectDevice(speaker)
                return speaker.name
            }
        }
        return selectedDevice?.name
    }
    // endregion
}
