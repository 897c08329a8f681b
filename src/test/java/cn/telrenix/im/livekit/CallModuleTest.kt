package cn.telrenix.im.livekit

import android.app.Activity
import android.content.Intent
import cn.telrenix.im.livekit.services.CreateRoomRes
import cn.telrenix.im.livekit.services.LiveKitModel
import com.chat.base.StandIn
import com.chat.base.endpoint.EndpointManager
import com.lorvevan.wukongim.WKIMApplication
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.im.ImServer

/** The call module as the Application starts it, against the API, IM and room stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CallModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by signInOnline, hence nullable for the tests that never call it.
     */
    private var im: ImServer? = null

    @Before
    fun trackActivities() {
        // Robolectric gives each test a new Application while the module's singletons stay, so
        // the tracker the first Application installed is installed into this one too.
        val callbacks = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks")
        // Reads the framework's private callback list so the tracker is registered only once per
        // Application.
        if (IncomingActivityTracker.getInstance() !in callbacks) app.registerActivityLifecycleCallbacks(IncomingActivityTracker.getInstance())
        // Screens that earlier tests of this sandbox left open are closed: each test starts with none in front.
        generateSequence { IncomingActivityTracker.getInstance().currentActivity() }.forEach { it.finish() }
        // The device's player knows the ringtone (0.8 s).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
    }

    @After
    fun stop() {
        im?.close()
        // The ringing belongs to the application singleton, so it is stopped after every test.
        GGVideoApplication.getInstance().stopRinging()
    }

    /** Signs in as [uid] and starts the message service until the IM stand-in has it online. */
    private fun signInOnline(uid: String) {
        StandIn.login(uid)
        im = ImServer(ImServer.PORT, stubs.api.ApiServer::checkToken)
        WKIMApplication.getInstance().isCanConnect = true
        StandIn.startMessageService(null)
        Friend.waitFor { im!!.isOnline(uid) }
    }

    private fun startedCallScreen(): Intent? {
        var found: Intent? = null
        Friend.waitFor {
            // Each round drains started activities until the receiving screen appears or the queue
            // runs out; intents ahead of a match are consumed, and waitFor repeats the round until
            // one matches.
            found = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == LiveVideoReceivingActivity::class.java.name }
            found != null
        }
        return found
    }

    @Test
    fun anInviteFromAnotherUserIsRecoveredOnForegroundAndOpensTheIncomingScreen() {
        StandIn.login("u_callee")
        val friend = Friend("u_caller")
        val room = friend.post("rtc/rooms", mapOf("channel_id" to "u_callee", "channel_type" to 1, "call_type" to 2))
            .getString("room_name")
        // A plain Activity brought up to resumed is what triggers the lookup; it is torn down once
        // the screen has been found.
        val foreground = Robolectric.buildActivity(Activity::class.java).setup()
        val incoming = startedCallScreen()
        foreground.pause().stop().destroy()
        assertNotNull("the incoming screen opens", incoming)
        assertEquals(room, incoming!!.getStringExtra("roomName"))
        assertEquals("u_caller", incoming.getStringExtra("channelId"))
        // Call type 2 from the room request comes through as the callType extra.
        assertEquals(2, incoming.getIntExtra("callType", 0))
    }

    @Test
    fun anInviteCmdOpensTheIncomingScreenWhileAScreenIsInFront() {
        signInOnline("u_cmd_callee")
        // The screen in front has resumed, and its resume found no call.
        val front = Robolectric.buildActivity(Activity::class.java).setup()
        // The condition is never true, so this only lets one second pass; the count that follows
        // drains what the resume started, leaving the queue empty for the invite.
        Friend.waitFor(1_000) { false }
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        val room = Friend("u_cmd_caller").post("rtc/rooms", mapOf("channel_id" to "u_cmd_callee", "channel_type" to 1, "call_type" to 2))
            .getString("room_name")
        val incoming = startedCallScreen()
        front.pause().stop().destroy()
        assertEquals("the invite CMD opens the incoming screen", room, incoming?.getStringExtra("roomName"))
    }

    @Test
    fun aCancelFromTheCallerEndsThePendingCall() {
        signInOnline("u_callee2")
        val friend = Friend("u_caller2")
        val room = friend.post("rtc/rooms", mapOf("channel_id" to "u_callee2", "channel_type" to 1, "call_type" to 1))
            .getString("room_name")
        // The invite arrives while the app is in the background: no screen, the call waits.
        EndpointManager.getInstance().invoke("live_video_accepting", JSONObject().apply {
            put("roomName", room)
            put("channelName", "u_caller2")
            put("channelId", "u_caller2")
            put("channelType", 1)
            put("callType", 1)
        })
        val cancelled = CopyOnWriteArrayList<Any?>()
        // Replaces the cancel_rtc_notification handler with one that records its argument.
        EndpointManager.getInstance().setMethod("cancel_rtc_notification") { cancelled.add(it); null }
        friend.post("rtc/cancel", mapOf("room_name" to room, "client_connected" to false))
        Friend.waitFor { cancelled.isNotEmpty() }
        // Exactly one cancel is expected, carrying the room name.
        assertEquals(listOf<Any?>(room), cancelled.toList())
        assertEquals("ended", stubs.api.CallApi.room(room)["state"])
        // A screen resumes after the cancel; two seconds later, no receiving screen may have been
        // started.
        Robolectric.buildActivity(Activity::class.java).setup()
        Friend.waitFor(2_000) { false }
        assertNull("nothing rings once the caller cancelled",
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == LiveVideoReceivingActivity::class.java.name })
    }

    @Test
    fun aCreatedRoomsTokenConnectsAndTheSecondParticipantIsSeen() = runBlocking {
        StandIn.login("u_caller")
        var created: CreateRoomRes? = null
        // Call type 2 to u_friend with channel type 1; the callback's third argument is the
        // created room.
        LiveKitModel.getInstance().createRoom("u_friend", 1.toByte(), 2) { _, _, res -> created = res }
        Friend.waitFor { created != null }
        val room: Room = LiveKit.create(app)
        val events = CopyOnWriteArrayList<RoomEvent>()
        // Collection starts before connecting, so events are recorded from the connect onward.
        CoroutineScope(Dispatchers.Default).launch { room.events.events.collect { events.add(it) } }
        // Connects with the first endpoint derived from the configured RTC URL, using the created
        // token.
        connectCallRoom(room, callRtcEndpoints(com.chat.base.config.WKApiConfig.rtcUrl).first(), created!!.token, 10_000)
        assertEquals(Room.State.CONNECTED, room.state)

        val friend = Friend("u_friend")
        val accepted = friend.post("rtc/rooms/${created!!.room_name}/accept")
        friend.join(accepted.getString("token"))
        friend.room.localParticipant.setMicrophoneEnabled(true)
        // The data message goes out last; waiting for it gives the join and the microphone
        // subscription time to show up as events.
        friend.room.localParticipant.publishData("hi".toByteArray(), topic = "t")
        Friend.waitFor { events.any { it is RoomEvent.DataReceived } }
        // single() fails on none or several, so exactly one remote join and exactly one subscribed
        // track are expected.
        val joined = events.filterIsInstance<RoomEvent.ParticipantConnected>().single()
        assertEquals("u_friend", joined.participant.identity?.value)
        val audio = events.filterIsInstance<RoomEvent.TrackSubscribed>().single()
        assertEquals(Track.Source.MICROPHONE, audio.publication.source)
        assertEquals("hi", String(events.filterIsInstance<RoomEvent.DataReceived>().single().data))
        assertTrue(room.remoteParticipants.keys.any { it.value == "u_friend" })
    }
}
