/*
 * A process-wide object that tracks the resumed activity through lifecycle callbacks registered by
 * init. While wanted is set, it keeps a TextView overlay in that activity's content view.
 * showWhenPossible and hide flip wanted; resume attaches the bubble and pause removes it, so it
 * follows the user from screen to screen. A tap reopens the call with the manager's channel and
 * room details, or hides the bubble if the manager has no room.
 */
package cn.telrenix.im.livekit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.chat.base.endpoint.EndpointManager
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The bubble shown over the app's screens while a call is minimised; a tap returns to the call
 * screen through live_video_calling.
 */
object InAppCallBubble {
    private var wanted = false
    /**
     * Held weakly so a finished activity is not kept alive. It is cleared when that same activity
     * pauses.
     */
    private var resumed = WeakReference<Activity>(null)
    private var bubble: TextView? = null

    fun init(context: Context) {
        // Registers nothing unless the application context is an Application.
        val application = context.applicationContext as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                if (wanted) attach(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Removes the bubble only if it was added to the pausing activity.
                if (bubble?.context === activity) detach()
                if (resumed.get() === activity) resumed.clear()
            }

            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun showWhenPossible() {
        wanted = true
        resumed.get()?.let(::attach)
    }

    fun hide() {
        wanted = false
        detach()
    }

    private fun attach(activity: Activity) {
        // Skipped on the call screens themselves and when the bubble is already in this activity.
        // Otherwise a bubble in another activity is removed first.
        if (activity is LiveVideoCallingActivity || activity is LiveVideoReceivingActivity ||
            activity is GroupVoiceMeetingActivity || bubble?.context === activity
        ) return
        detach()
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        bubble = TextView(activity).apply {
            id = R.id.inAppCallBubble
            text = activity.getString(R.string.call_bubble_text)
            setTextColor(activity.getColor(R.color.call_bubble_text))
            setBackgroundColor(activity.getColor(R.color.call_bubble_bg))
            gravity = Gravity.CENTER
            setOnClickListener { restore() }
            // A 72 dp square at the top end, 96 dp below the top and 12 dp in from the end.
            content.addView(this, FrameLayout.LayoutParams(dp(activity, 72), dp(activity, 72), Gravity.END or Gravity.TOP).apply {
                topMargin = dp(activity, 96)
                marginEnd = dp(activity, 12)
            })
        }
    }

    private fun detach() {
        bubble?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bubble = null
    }

    private fun restore() {
        val manager = LiveKitManagerV2.instance
        // With no room the call is over, so the tap clears the bubble instead of opening the call
        // screen.
        if (manager.room == null) {
            hide()
            return
        }
        EndpointManager.getInstance().invoke("live_video_calling", JSONObject().apply {
            put("channelId", manager.channelId)
            put("channelName", manager.channelName)
            put("channelType", manager.channelType.toInt())
            put("callType", manager.callType)
            put("roomName", manager.roomName)
        })
    }

    /**
     * Converts dp to pixels, truncated. For example, 72 dp at density 2.75 gives 198.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
