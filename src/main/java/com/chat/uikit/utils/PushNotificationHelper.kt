/*
 * Posts and cancels system notifications for messages, mentions, notices and incoming calls, using
 * seven channels built when the object is first used. A call notification's id is derived from its
 * room name, so a repost for the same room replaces the earlier one. notifyCall and
 * notifyGroupVoiceCall add rooms to the room-to-id map, and cancelCall drains it; each touches the
 * map only while synchronized on it. Every post passes through buildDefaultConfig for its small
 * icon.
 */
package com.chat.uikit.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.telrenix.im.livekit.RtcDiagnostics
import com.chat.base.WKBaseApplication
import com.chat.base.endpoint.EndpointManager
import com.chat.base.utils.NotificationCompatUtil
import com.chat.uikit.R
import com.chat.uikit.TabActivity
import com.chat.uikit.WKUIKitApplication

object PushNotificationHelper {
    /**
     * Bit 29 marks call ids, and only the low 28 bits of the hash are kept, so call ids lie in
     * 0x20000000..0x2FFFFFFF and are positive.
     */
    private const val CALL_NOTIFICATION_PREFIX = 0x20000000
    private const val TAG = "AcmeCallNotify"

    // roomName -> 对应的系统通知id
    private val activeCallNotificationIds = mutableMapOf<String, Int>()

    /**
     * The id is stable per room name, so notifyCall, notifyGroupVoiceCall, cancelCall and the
     * full-screen request code all agree on it.
     */
    @JvmStatic
    fun callNotificationId(roomName: String?): Int {
        // For example, a hash of 0x7ABCDEF1 becomes 0x2ABCDEF1 and a hash of -1 becomes
        // 0x2FFFFFFF. Null and empty names both hash to 0 and share 0x20000000.
        return CALL_NOTIFICATION_PREFIX or ((roomName ?: "").hashCode() and 0x0fffffff)
    }

    /**
     * A null or empty roomName cancels every tracked call and empties the map; otherwise only that
     * room is removed, and an untracked room cancels nothing. Ids are gathered under the lock and
     * cancelled after it is released.
     */
    @JvmStatic
    fun cancelCall(context: Context, roomName: String?) {
        val ids = synchronized(activeCallNotificationIds) {
            if (roomName.isNullOrEmpty()) {
                val copy = activeCallNotificationIds.values.toList()
                activeCallNotificationIds.clear()
                copy
            } else {
                listOfNotNull(activeCallNotificationIds.remove(roomName))
            }
        }
        ids.forEach { NotificationCompatUtil.cancel(context, it) }
    }

    /**
     * Logs and reports, as a notification_capability event at the ringing stage, whether
     * notifications are enabled, the call channel's importance and whether full-screen intents are
     * allowed. The channel id here must match CALL's id.
     */
    @JvmStatic
    fun logCallNotificationCapability(context: Context, roomName: String?) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val channelImportance =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This is null below Android 8 or when the channel has not been created yet.
                manager?.getNotificationChannel("wk_new_rtc_notification_v3")?.importance
            } else {
                null
            }
        val fullScreenAllowed =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) manager?.canUseFullScreenIntent() else true
        val summary =
            "enabled=$appEnabled;channelImportance=$channelImportance;fullScreenAllowed=$fullScreenAllowed;sdk=${Build.VERSION.SDK_INT}"
        Log.i(TAG, "room=${roomName ?: ""} $summary")
        RtcDiagnostics.report(
            context,
            roomName,
            "notification_capability",
            "ringing",
            "",
            summary
        )
    }

    /**
     * Each sound, vibration and importance combination has its own channel id because Android 8+
     * fixes a channel's settings once it is created.
     */
    private val MESSAGE: NotificationCompatUtil.Channel
    private val MESSAGE_MUTE: NotificationCompatUtil.Channel
    private val MESSAGE_SOUND_ONLY: NotificationCompatUtil.Channel
    private val MESSAGE_MUTE_VIBRATE: NotificationCompatUtil.Channel
    private val MENTION: NotificationCompatUtil.Channel
    private val NOTICE: NotificationCompatUtil.Channel
    private val CALL: NotificationCompatUtil.Channel

    /**
     * This runs on first access to the object and reads the context from WKBaseApplication, so
     * that instance must already exist.
     */
    init {
        MESSAGE = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_DEFAULT,
            vibrate = longArrayOf(0, 200),
            sound = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg")
        )
        MESSAGE_MUTE = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2_mute",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_DEFAULT,
            enableSound = false
        )
        MESSAGE_SOUND_ONLY = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2_sound_only",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_DEFAULT,
            sound = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg")
        )
        MESSAGE_MUTE_VIBRATE = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2_mute_vibrate",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_DEFAULT,
            vibrate = longArrayOf(0, 200),
            enableSound = false
        )
        // High importance and public lock-screen visibility set mentions apart from the message
        // channels.
        MENTION = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2_mention",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_HIGH,
            lockScreenVisibility = NotificationCompat.VISIBILITY_PUBLIC,
            vibrate = longArrayOf(0, 250),
            sound = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/raw/newmsg")
        )
        NOTICE = NotificationCompatUtil.Channel(
            "wk_new_msg_notification_v2_notice",
            WKBaseApplication.getInstance().context.getString(R.string.new_msg_notification),
            NotificationManager.IMPORTANCE_LOW
        )
        // The vibration pattern is no delay, 4 s on, 2 s off, 4 s on. The sound URI uses the
        // numeric raw resource id.
        CALL = NotificationCompatUtil.Channel(
            "wk_new_rtc_notification_v3",
            WKBaseApplication.getInstance().context.getString(R.string.new_rtc_notification),
            NotificationManager.IMPORTANCE_HIGH,
            lockScreenVisibility = NotificationCompat.VISIBILITY_PUBLIC,
            vibrate = longArrayOf(0, 4000, 2000, 4000),
            sound = Uri.parse("android.resource://" + WKBaseApplication.getInstance().context.packageName + "/" + R.raw.newrtc)
        )
    }

    /**
     * The two flags pick one of four channels; for example, playSound=false with isVibrate=true
     * selects MESSAGE_MUTE_VIBRATE. The badge number is the current unread count, and
     * updateMessageBadge only finds a notification posted with id 1.
     */
    fun notifyMessage(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        playSound: Boolean = true,
        isVibrate: Boolean = true,
    ) {
        val intent = Intent(context, TabActivity::class.java)
        val channel = when {
            playSound && isVibrate -> MESSAGE
            playSound && !isVibrate -> MESSAGE_SOUND_ONLY
            !playSound && isVibrate -> MESSAGE_MUTE_VIBRATE
            else -> MESSAGE_MUTE
        }
        val builder =
            NotificationCompatUtil.createNotificationBuilder(context, channel, title, text, intent)
        // Because onlyAlertOnce is false, a repost under the same id alerts again.
        builder.setOnlyAlertOnce(false)
            .setAutoCancel(false)
            .setNumber(WKUIKitApplication.getInstance().unreadCount)
            .setCategory(Notification.CATEGORY_MESSAGE)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * Finds the active notification with id 1 and the message category, and returns if there is
     * none. A count of zero or below cancels it, an equal count leaves it alone, and any other
     * count rebuilds it. A SecurityException is swallowed, leaving the notification unchanged.
     */
    @JvmStatic
    fun updateMessageBadge(context: Context, unreadCount: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            val messageNotification = manager.activeNotifications.firstOrNull {
                it.id == 1 && it.notification.category == Notification.CATEGORY_MESSAGE
            } ?: return

            if (unreadCount <= 0) {
                manager.cancel(messageNotification.tag, messageNotification.id)
                return
            }
            if (messageNotification.notification.number == unreadCount) {
                return
            }
            // recoverBuilder keeps the posted content, and onlyAlertOnce keeps this update silent.
            val updated = Notification.Builder.recoverBuilder(context, messageNotification.notification)
                .setNumber(unreadCount)
                .setOnlyAlertOnce(true)
                .build()
            manager.notify(messageNotification.tag, messageNotification.id, updated)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Uses the MENTION channel with expandable text but without the number or category that
     * notifyMessage sets.
     */
    fun notifyMention(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder =
            NotificationCompatUtil.createNotificationBuilder(context, MENTION, title, text, intent)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))

    }

    fun notifyNotice(context: Context, id: Int, title: String?, text: String?) {
        val intent = Intent(context, TabActivity::class.java)
        val builder =
            NotificationCompatUtil.createNotificationBuilder(context, NOTICE, title, text, intent)
        NotificationCompatUtil.notify(context, id, buildDefaultConfig(builder))
    }

    /**
     * The id comes from the intent's roomName extra, not from id. The steps run in order: log
     * capability, record the room only when its name is non-empty, cancel the old notification,
     * then post the new one.
     */
    fun notifyCall(context: Context, id: Int, title: String?, text: String?, intent: Intent) {
        val roomName = intent.getStringExtra("roomName")
        val stableCallNotificationId = callNotificationId(roomName)
        logCallNotificationCapability(context, roomName)
        synchronized(activeCallNotificationIds) {
            roomName?.takeIf { it.isNotEmpty() }?.let { activeCallNotificationIds[it] = stableCallNotificationId }
        }
        // 先清理同一路通话的旧通知
        NotificationCompatUtil.cancel(context, stableCallNotificationId)
        val builder =
            NotificationCompatUtil.createNotificationBuilder(context, CALL, title, text, intent)
        // The stable id as request code gives each room its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same room rings again.
        val fullScreenIntent = PendingIntent.getActivity(
            context,
            stableCallNotificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The system removes the notification after 60 seconds unless it is cancelled sooner, and
        // the action opens the same intent as the full-screen one.
        builder.setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            // 每次投递都重新提醒，不只提醒一次
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(60_000)
            .setFullScreenIntent(fullScreenIntent, true)
            .addAction(0, "打开通话", fullScreenIntent)
        // A RuntimeException is reported with its class name and not rethrown; the requested event
        // only means the post call returned.
        try {
            NotificationCompatUtil.notify(context, stableCallNotificationId, buildDefaultConfig(builder))
            RtcDiagnostics.report(
                context,
                roomName,
                "notification_post_requested",
                "ringing",
                "",
                ""
            )
        } catch (exception: RuntimeException) {
            RtcDiagnostics.report(
                context,
                roomName,
                "notification_post_failed",
                "ringing",
                exception.javaClass.simpleName,
                ""
            )
        }
    }

    /**
     * Tracks the room like notifyCall but always records it, cancels nothing first, and sets no
     * full-screen intent, ongoing flag or timeout.
     */
    fun notifyGroupVoiceCall(
        context: Context,
        id: Int,
        title: String?,
        text: String?,
        channelId: String,
        channelType: Byte,
        roomName: String
    ) {
        // 同一房间使用稳定的哈希通知 id
        val stableCallNotificationId = callNotificationId(roomName)
        logCallNotificationCapability(context, roomName)
        synchronized(activeCallNotificationIds) {
            activeCallNotificationIds[roomName] = stableCallNotificationId
        }
        // A null title falls back to a fixed label. SINGLE_TOP with CLEAR_TOP hands the intent to
        // an existing TabActivity instead of starting another one.
        val intent = Intent(context, TabActivity::class.java).apply {
            putExtra("groupVoiceChannelId", channelId)
            putExtra("groupVoiceChannelType", channelType)
            putExtra("groupVoiceChannelName", title ?: "群语音")
            putExtra("groupVoiceRoomName", roomName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val builder = NotificationCompatUtil.createNotificationBuilder(context, CALL, title, text, intent)
        NotificationCompatUtil.notify(context, stableCallNotificationId, buildDefaultConfig(builder))
    }

    /**
     * The endpoint must return an Int drawable id, because the result is cast straight to Int.
     */
    private fun buildDefaultConfig(builder: NotificationCompat.Builder): Notification {
        builder.setSmallIcon(
            EndpointManager.getInstance().invoke("get_logo_resource_int", null) as Int
        )
        return builder.build()
    }
}
