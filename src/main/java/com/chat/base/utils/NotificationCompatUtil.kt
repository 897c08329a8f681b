/*
 * Creates the notification channel on Android 8 and later when it is missing, then returns a
 * builder for the caller to finish, build and post. The channel's id, after getChannelSettingsId,
 * is both where the channel is registered and where notifications go. Tapping opens the given
 * intent. notify and cancel take the same id, so a repeated id replaces or removes one shown
 * notification.
 */
package com.chat.base.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channels and posting. A channel is created on its first notification and keeps
 * the settings it was created with, as Android does.
 */
object NotificationCompatUtil {
    /**
     * These values shape the system channel only when it is first created. The builder also takes
     * importance as priority and the lock-screen visibility on every release.
     */
    class Channel(
        val id: String,
        val name: String,
        val importance: Int,
        val lockScreenVisibility: Int = NotificationCompat.VISIBILITY_PRIVATE,
        val vibrate: LongArray? = null,
        val sound: Uri? = null,
        val enableSound: Boolean = true
    )

    /**
     * Returns the channel id unchanged; every channel lookup and post goes through this id.
     */
    @JvmStatic
    fun getChannelSettingsId(context: Context, channelId: String): String = channelId

    @JvmStatic
    fun createNotificationBuilder(
        context: Context, channel: Channel, title: String?, text: String?, intent: Intent
    ): NotificationCompat.Builder {
        val channelId = getChannelSettingsId(context, channel.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // An existing channel is left untouched, so changed Channel values take effect only
            // under a new id.
            if (manager.getNotificationChannel(channelId) == null) {
                val c = NotificationChannel(channelId, channel.name, channel.importance)
                c.lockscreenVisibility = channel.lockScreenVisibility
                // A null pattern turns vibration off entirely.
                c.enableVibration(channel.vibrate != null)
                c.vibrationPattern = channel.vibrate
                // enableSound false silences the channel. With sound on and no sound uri, the
                // channel keeps the system default sound.
                if (!channel.enableSound) c.setSound(null, null)
                else if (channel.sound != null) c.setSound(
                    channel.sound,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
                manager.createNotificationChannel(c)
            }
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, intents that compare equal (extras are not
        // compared) share one PendingIntent. The newest extras then replace the older ones for
        // every notification that uses it.
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // An app icon id of 0 falls back to the system chat icon. Importance at or above HIGH maps
        // to high priority, which older releases use instead of channels. For example,
        // IMPORTANCE_DEFAULT gives PRIORITY_DEFAULT.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setPriority(if (channel.importance >= NotificationManager.IMPORTANCE_HIGH) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(channel.lockScreenVisibility)
    }

    @JvmStatic
    fun notify(context: Context, id: Int, notification: Notification) {
        // Posting under an id already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    @JvmStatic
    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
