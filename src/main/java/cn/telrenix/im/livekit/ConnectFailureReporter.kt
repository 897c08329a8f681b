/*
 * Called with a join error and a retry flag, it logs a connect_failed diagnostic whose state and
 * detail string record that flag, the error classes and the host. The host is read through the
 * shared endpoint index when the failure happens, so it names whichever endpoint is current.
 */
package cn.telrenix.im.livekit

import android.net.Uri
import android.view.View

import kotlin.jvm.internal.Ref

internal class ConnectFailureReporter(
    private val activity: LiveVideoCallingActivity,
    private val callName: String,
    private val endpoints: List<String>,
    private val endpointIndex: Ref.IntRef,
) : (Throwable, Boolean) -> Unit {
    override fun invoke(error: Throwable, canRetry: Boolean) {
        RtcDiagnostics.report(
            activity.applicationContext,
            callName,
            "connect_failed",
            if (canRetry) "reconnecting" else "disconnected",
            "initial_join_failed",
            "role=caller;errors=${error.callFailureClasses()};retry=$canRetry;host=${Uri.parse(endpoints[endpointIndex.element]).host}"
        )
        // The status text changes only on the retry path; a final failure leaves the view
        // untouched.
        if (canRetry) {
            activity.wkVBinding.tvTargetStatus.visibility = View.VISIBLE
            activity.wkVBinding.tvTargetStatus.text = "通话连接正在重试…"
        }
    }
}
