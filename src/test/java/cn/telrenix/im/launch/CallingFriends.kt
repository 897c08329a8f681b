package cn.telrenix.im.launch

import cn.telrenix.im.livekit.Friend
import kotlinx.coroutines.runBlocking

/**
 * The start command's other users on calls (commands call and answer): each acts through the API
 * and room stand-ins as the call tests' Friend does, and turns on its microphone (and camera for a
 * video call, type 1) once in the room.
 */
internal class CallingFriends(private val me: String) {
    private val friends = HashMap<String, Friend>()

    private fun friend(uid: String) = friends.getOrPut(uid) { Friend(uid) }

    /** The friend calls the user and waits in its new room; returns the room's name. */
    fun call(uid: String, callType: Int): String = runBlocking {
        val friend = friend(uid)
        val created = friend.post("rtc/rooms", mapOf("channel_id" to me, "channel_type" to 1, "call_type" to callType))
        join(friend, created.getString("token"), callType)
        created.getString("room_name")
    }

    /** The friend accepts the call ringing for it (the user's) and joins its room; false when none rings. */
    fun answer(uid: String): Boolean = runBlocking {
        val friend = friend(uid)
        val ringing = friend.get("rtc/incoming")
        val room = ringing.getString("room_name") ?: return@runBlocking false
        join(friend, friend.post("rtc/rooms/$room/accept").getString("token"), ringing.getIntValue("call_type"))
        true
    }

    private suspend fun join(friend: Friend, token: String, callType: Int) {
        friend.join(token)
        friend.room.localParticipant.setMicrophoneEnabled(true)
        if (callType == 1) friend.room.localParticipant.setCameraEnabled(true)
    }
}
