/*
 * Logs a failed initial join to diagnostics, marking the status reconnecting or disconnected by
 * the retry flag, and shows a retry notice when another attempt follows.
 */
package cn.telrenix.im.livekit

import android.net.Uri
import android.view.View

import kotlin.jvm.internal.Ref

internal class ReportConnectFailure(
    private val activity: LiveVideoReceivingActivity,
    private val callName: String,
    private val endpoints: List<String>,
    private val endpointIndex: Ref.IntRef
) : (Throwable, Boolean) -> Unit {
    override fun invoke(error: Throwable, retrying: Boolean) {
        // The detail records the callee role, error classes, retry flag and the host of the
        // endpoint the index points to now.
        RtcDiagnostics.report(
            activity.applicationContext,
            callName,
            "connect_failed",
            if (retrying) "reconnecting" else "disconnected",
            "initial_join_failed",
            "role=callee;errors=${callFailureClasses(error)};retry=$retrying;" +
                "host=${Uri.parse(endpoints[endpointIndex.element]).host}"
        )
        if (retrying) {
            activity.wkVBinding.tvTargetStatus.visibility = View.VISIBLE
            activity.wkVBinding.tvTargetStatus.text = "通话连接正在重试…"
        }
    }
}
