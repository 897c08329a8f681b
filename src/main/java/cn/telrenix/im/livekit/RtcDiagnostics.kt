/*
 * Builds a diagnostic event for a call room, logs a timing line, and hands the event to
 * LiveKitModel for reporting. Each event carries the network type, connection state, disconnect
 * reason, client version, device model, and a detail string. The detail string is prefixed with
 * the build number, the policy revision and both clock readings. Exceptions thrown while building
 * or sending the event are swallowed, so callers never see them.
 */
package cn.telrenix.im.livekit

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import cn.telrenix.im.livekit.services.LiveKitModel
import com.alibaba.fastjson.JSONObject
import com.chat.base.WKBaseApplication
import com.chat.base.utils.WKNetUtil
import java.util.Locale

object RtcDiagnostics {
    fun report(
        context: Context?,
        roomName: String?,
        eventType: String,
        connectionState: String = "",
        disconnectReason: String = "",
        detail: String = "",
    ) {
        // Events with no room name or no event type are dropped silently.
        if (roomName.isNullOrEmpty() || eventType.isEmpty()) return
        try {
            val wallMs = System.currentTimeMillis()
            // The elapsed time comes from a monotonic clock, so events can still be ordered if the
            // wall clock is changed.
            val elapsedMs = SystemClock.elapsedRealtime()
            Log.i("AcmeRtcTiming", "room=$roomName;event=$eventType;elapsed_ms=$elapsedMs;wall_ms=$wallMs")
            val payload = JSONObject().apply {
                put("room_name", roomName)
                put("event_type", eventType)
                put("network_type", networkType(context))
                put("connection_state", connectionState)
                put("disconnect_reason", disconnectReason)
                put("client_os", "android")
                put("client_version", WKBaseApplication.getInstance().versionName ?: "")
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                val packageInfo = context?.packageManager?.getPackageInfo(context.packageName, 0)
                // longVersionCode exists only from API 28; older devices use the int versionCode,
                // and missing package info yields 0.
                val buildVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo?.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo?.versionCode?.toLong()
                } ?: 0L
                val policyRevision = LiveKitManagerV2.getInstance().stabilityPolicy.revision
                put(
                    "detail",
                    ("build=$buildVersion;policy=$policyRevision;" +
                        "client_wall_ms=$wallMs;client_elapsed_ms=$elapsedMs;$detail").take(1000),
                )
            }
            LiveKitModel.getInstance().reportCallDiagnostic(payload)
        } catch (_: Exception) {
            // 上报失败时忽略。
        }
    }

    private fun networkType(context: Context?): String {
        if (context == null) return "unknown"
        return try {
            // Matching ignores case, so "WIFI" gives wifi and "none" or "disconnect" give none;
            // any other non-null name is reported as cellular.
            when (WKNetUtil.getNetworkTypeName(context)?.lowercase(Locale.ROOT)) {
                "wifi" -> "wifi"
                "disconnect", "none" -> "none"
                "unknown", null -> "unknown"
                else -> "cellular"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }
}
