package cn.telrenix.im.livekit

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer

/** Another user of the API stand-in, on the other end of the app's calls, with a room of its own. */
class Friend(val uid: String) {
    private val token = ApiServer.issueSession(uid)
    private val client = OkHttpClient()
    val room: Room = LiveKit.create(RuntimeEnvironment.getApplication())

    fun post(path: String, body: Any = JSONObject()): JSONObject = call(Request.Builder().url(URL + path)
        .post(JSON.toJSONString(body).toRequestBody("application/json".toMediaType())))

    fun get(path: String): JSONObject = call(Request.Builder().url(URL + path))

    private fun call(request: Request.Builder): JSONObject =
        client.newCall(request.header("uid", uid).header("token", token).build()).execute().use {
            JSON.parseObject(it.body!!.string())
        }

    /** Joins the room the token is for, at the URL the app computes. */
    suspend fun join(token: String) {
        connectCallRoom(room, callRtcEndpoints(com.chat.base.config.WKApiConfig.rtcUrl).first(), token, 10_000)
    }

    companion object {
        const val URL = "https://api.alpha.example/v1/"

        /** Runs the main looper, its clock going with real time, until done holds (ms at most). */
        fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
            for (i in 0 until ms / 10) {
                if (done()) return true
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            return done()
        }
    }
}
