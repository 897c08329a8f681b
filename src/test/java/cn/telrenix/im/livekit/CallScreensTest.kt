/*
 * Robolectric tests that drive the app's call screens from start to hang-up. Each test signs in
 * with StandIn.login and opens a calling, receiving or group-voice activity using intent extras
 * built by call. A Friend plays the other user: it talks to the same API server over HTTP and
 * joins the LiveKit room with a Room of its own. Assertions read the shared LiveKitManagerV2
 * singleton and the server's record for the room through CallApi.room. Every wait goes through
 * Friend.waitFor, which advances the main looper so that posted UI work runs, and hangUp calls
 * exitCalling on that singleton after every test.
 */
package cn.telrenix.im.livekit

import android.Manifest
import android.content.Intent
import android.widget.TextView
import com.chat.base.StandIn
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import stubs.api.CallApi

/** The call screens as their endpoints open them, against the API and room stand-ins and a friend. */
@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    /**
     * The Robolectric application: it grants permissions, builds intents and records the
     * activities the screens start.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One instance serves every test in the JVM, and assertions read its room and configs directly
     * rather than through the screens.
     */
    private val manager = LiveKitManagerV2.instance

    @Before
    fun device() {
        // Both permissions are granted before each test, so the screens find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Every MediaPlayer source reports an 800 ms duration and no preparation delay, so ringing
        // can prepare and play without a real media file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
    }

    @After
    fun hangUp() {
        manager.exitCalling(app)
    }

    /**
     * Byte, Int and Boolean values go in as extras of that exact type, so "channelType" to
     * 1.toByte() arrives as a byte extra. Any other value, such as a Long or a list, arrives as
     * its toString() text.
     */
    private fun call(cls: Class<*>, vararg extras: Pair<String, Any>) = Intent(app, cls).apply {
        // The values are typed Any, so the matching putExtra overload has to be chosen at run time
        // by this when.
        for ((key, value) in extras) when (value) {
            is Byte -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            else -> putExtra(key, value.toString())
        }
    }

    /** A tap, a while after the last one (the screens drop taps within 500 ms of the device's start). */
    private fun click(activity: android.app.Activity, id: Int) {
        // Advancing the main looper's clock by one second runs pending work and puts each tap
        // outside the 500 ms window, so two clicks in a row are a second apart.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The !! makes the test fail at once if the id is not in the activity's current layout.
        activity.findViewById<android.view.View>(id)!!.performClick()
    }

    /** Signs in as [me] and opens the calling screen to [friend]; its room is created and joined. */
    private fun callFriend(me: String, friend: String, callType: Int): ActivityController<LiveVideoCallingActivity> {
        StandIn.login(me)
        val screen = Robolectric.buildActivity(LiveVideoCallingActivity::class.java, call(LiveVideoCallingActivity::class.java,
            "channelId" to friend, "channelName" to "好友", "channelType" to 1.toByte(), "callType" to callType)).setup()
        // Waits up to 10 s; if the room never reaches CONNECTED, assertTrue fails with this
        // message.
        assertTrue("the room is created and joined", Friend.waitFor { manager.room?.state == Room.State.CONNECTED })
        return screen
    }

    /**
     * Returns the value of each key in remoteParticipants, in the map's iteration order.
     */
    private fun Room.remoteUids() = remoteParticipants.keys.map { it.value }

    @Test
    fun anOutgoingCallToAFriendConnectsAndHangingUpCancelsItOnTheServer() = runBlocking {
        val screen = callFriend("u_out_me", "u_out_friend", 2)
        // The room name is the call's identity on the server and appears in the friend's accept
        // URL.
        val roomName = manager.roomConfig!!.room_name

        val friend = Friend("u_out_friend")
        // The friend polls for incoming calls and must see this room, which shows the server
        // recorded the invitation.
        assertEquals(roomName, friend.get("rtc/incoming").getString("room_name"))
        // Accepting returns the token that the friend's Room then connects with.
        friend.join(friend.post("rtc/rooms/$roomName/accept").getString("token"))
        friend.room.localParticipant.setMicrophoneEnabled(true)
        // A startTimeMillis above zero is what this test takes as the caller having seen the
        // friend in the room.
        assertTrue("the caller sees the friend", Friend.waitFor { manager.startTimeMillis > 0 })
        assertEquals(listOf("u_out_friend"), manager.room!!.remoteUids())
        assertTrue(friend.room.remoteUids().contains("u_out_me"))

        // Minimised, the call goes on behind a bubble; the bubble brings the call screen back.
        click(screen.get(), R.id.ivScope)
        // Minimising must set the manager's flag and finish the screen in the same tap.
        assertTrue(manager.isMinimized && screen.get().isFinishing)
        // A plain activity stands for whatever screen is in front; the bubble has to appear in it.
        val elsewhere = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val bubble = elsewhere.findViewById<android.view.View>(R.id.inAppCallBubble)!!
        // count() runs the lazy sequence until nextStartedActivity returns null, emptying the
        // queue so the next read returns only what the bubble starts.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        bubble.performClick()
        val back = shadowOf(app).nextStartedActivity
        assertEquals(LiveVideoCallingActivity::class.java.name, back.component?.className)
        assertTrue(!manager.isMinimized && elsewhere.findViewById<android.view.View>(R.id.inAppCallBubble) == null)
        // Robolectric does not launch started activities by itself, so the bubble's intent is
        // replayed by hand to rebuild the screen.
        val restored = Robolectric.buildActivity(LiveVideoCallingActivity::class.java, back).setup()
        // The room stays connected through minimising and restoring.
        assertEquals(Room.State.CONNECTED, manager.room?.state)

        click(restored.get(), R.id.ivAudioBtnCancel)
        assertTrue("the screen closes", Friend.waitFor { restored.get().isFinishing })
        // Hanging up must mark the call ended on the server and record this user as the one who
        // ended it.
        assertEquals("ended", CallApi.room(roomName)["state"])
        assertEquals("u_out_me", CallApi.room(roomName)["ended_by"])
        // The server's end of the call reaches the friend's own room too.
        assertTrue("the friend's room ends too", Friend.waitFor { friend.room.state == Room.State.DISCONNECTED })
    }

    @Test
    fun anIncomingCallIsAcceptedAndConnects() = runBlocking {
        StandIn.login("u_in_me")
        val friend = Friend("u_in_friend")
        // The friend creates the call toward u_in_me, and the response carries both the friend's
        // token and the room name the receiving screen needs.
        val created = friend.post("rtc/rooms", mapOf("channel_id" to "u_in_me", "channel_type" to 1, "call_type" to 2))
        friend.join(created.getString("token"))
        val roomName = created.getString("room_name")
        val screen = Robolectric.buildActivity(LiveVideoReceivingActivity::class.java, call(LiveVideoReceivingActivity::class.java,
            "channelId" to "u_in_friend", "channelName" to "好友", "channelType" to 1.toByte(), "callType" to 2, "roomName" to roomName)).setup()
        click(screen.get(), R.id.ivBtnAccept)
        assertTrue("accepted and joined", Friend.waitFor { manager.room?.state == Room.State.CONNECTED })
        friend.room.localParticipant.setMicrophoneEnabled(true)
        val time = screen.get().findViewById<TextView>(R.id.tvCallTime)!!
        // The regex accepts text such as "00:03", two digits, a colon and two digits, once the
        // timer has started.
        assertTrue("the call timer runs", Friend.waitFor { time.text.matches(Regex("\\d\\d:\\d\\d")) })
        assertEquals("accepted", CallApi.room(roomName)["state"])
        // The accept config must point at the same room the friend created.
        assertEquals(roomName, manager.acceptConfig!!.roomName)
        assertEquals(listOf("u_in_friend"), manager.room!!.remoteUids())
        // single() fails if the friend sees anything other than one remote participant. A null
        // publication keeps the wait going until the app's microphone is published and unmuted.
        assertTrue("the caller hears the callee", Friend.waitFor {
            friend.room.remoteParticipants.values.single().getTrackPublication(Track.Source.MICROPHONE)?.muted == false
        })
    }

    @Test
    fun aConnectedVideoCallStopsRingingShowsItsTimerKeepsTheCameraOffWhenReopenedAndReportsItConnected() = runBlocking {
        val screen = callFriend("u_vid_me", "u_vid_friend", 1)
        val roomName = manager.roomConfig!!.room_name
        val friend = Friend("u_vid_friend")
        friend.join(friend.post("rtc/rooms/$roomName/accept").getString("token"))
        friend.room.localParticipant.setMicrophoneEnabled(true)
        friend.room.localParticipant.setCameraEnabled(true)
        // The private player field of the application is read by reflection, and null counts as
        // the ringing having stopped.
        assertTrue("the ringing stops", Friend.waitFor { ReflectionHelpers.getField<Any?>(GGVideoApplication.getInstance(), "player") == null })
        val time = screen.get().findViewById<TextView>(R.id.tvCallTime)!!
        assertTrue("the call timer runs", Friend.waitFor { time.text.matches(Regex("\\d\\d:\\d\\d")) })

        // The camera turned off, the call minimised and reopened: the camera stays off.
        click(screen.get(), R.id.ivCameraStatus)
        assertTrue(Friend.waitFor { !manager.room!!.localParticipant.isCameraEnabled() })
        assertTrue(screen.get().findViewById<TextView>(R.id.tvCameraStatus)!!.text.startsWith("摄像头已关"))
        click(screen.get(), R.id.ivScope)
        // The intent has no extras, so the reopened screen can only take its camera state from
        // what the manager still holds.
        val restored = Robolectric.buildActivity(LiveVideoCallingActivity::class.java, Intent(app, LiveVideoCallingActivity::class.java)).setup()
        // waitFor(1_000) polls 100 times, 10 ms each, and returns true as soon as the camera turns
        // on. assertFalse therefore means the camera stayed off for the whole second.
        assertFalse(Friend.waitFor(1_000) { manager.room!!.localParticipant.isCameraEnabled() })
        click(restored.get(), R.id.ivBtnCancel)
        assertTrue(Friend.waitFor { restored.get().isFinishing })
        // The server keeps a per-user flag, keyed "client_connected:" plus the uid, which the
        // hang-up has to have set to true.
        assertEquals("the hang-up reports a connected call", true, CallApi.room(roomName)["client_connected:u_vid_me"])
    }

    @Test
    fun aRefusedCallEndsTheCallersScreen() = runBlocking {
        val screen = callFriend("u_ref_me", "u_ref_friend", 2)
        val roomName = manager.roomConfig!!.room_name
        // The friend refuses without ever joining, so only the server can tell the caller's
        // screen.
        Friend("u_ref_friend").post("rtc/refuse", mapOf("room_name" to roomName))
        assertTrue("the caller's screen closes", Friend.waitFor { screen.get().isFinishing })
        assertEquals("u_ref_friend", CallApi.room(roomName)["ended_by"])
        // The refusal also leaves the manager with no room.
        assertEquals(null, manager.room)
    }

    @Test
    fun aGroupVoiceRoomIsJoinedAndAMembersMuteIsSent() = runBlocking {
        StandIn.login("u_grp_me")
        val host = Friend("u_grp_host")
        // channel_type 2 with invite_uids makes a group room that lists this user among the
        // invitees.
        val created = host.post("rtc/rooms", mapOf("channel_id" to "g_voice", "channel_type" to 2, "call_type" to 2, "invite_uids" to listOf("u_grp_me")))
        host.join(created.getString("token"))
        // A copy-on-write list, because the collector adds on a Default-dispatcher thread while
        // the test thread reads it.
        val muted = CopyOnWriteArrayList<RoomEvent>()
        // Collection starts before the app joins, so a mute event cannot be published before the
        // host listens for it.
        CoroutineScope(Dispatchers.Default).launch { host.room.events.events.collect { if (it is RoomEvent.TrackMuted) muted.add(it) } }
        val roomName = created.getString("room_name")
        val screen = Robolectric.buildActivity(GroupVoiceMeetingActivity::class.java, call(GroupVoiceMeetingActivity::class.java,
            "roomName" to roomName, "channelId" to "g_voice", "channelName" to "群语音", "channelType" to 2.toByte(), "callType" to 2, "isHost" to false)).setup()
        val members = screen.get().findViewById<TextView>(R.id.tvGroupVoiceMembers)!!
        // The member list has to show both the host's uid and the string 我.
        assertTrue("the host is listed", Friend.waitFor { members.text.contains("u_grp_host") && members.text.contains("我") })
        assertTrue(Friend.waitFor { host.room.remoteUids() == listOf("u_grp_me") })

        click(screen.get(), R.id.btnGroupVoiceMute)
        // The mute is checked both in the server's per-user "muted:" flag and, on the next line,
        // as a TrackMuted event at the host.
        assertTrue("the mute reaches the server", Friend.waitFor { CallApi.room(roomName)["muted:u_grp_me"] == true })
        assertTrue("and the others", Friend.waitFor { muted.isNotEmpty() })
        // Members come back as maps of type Any, so their uids are sorted by toString before being
        // compared with the sorted expected list.
        assertEquals(listOf("u_grp_host", "u_grp_me").sorted(), host.get("rtc/rooms/$roomName/state").getJSONArray("members").map { (it as Map<*, *>)["uid"] }.sortedBy { it.toString() })
    }
}
