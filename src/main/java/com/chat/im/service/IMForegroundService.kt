/*
 * Keeps a message connection alive in the background by running as a foreground service whose
 * silent, low-priority notification shows the link status. onCreate takes a partial wake lock and
 * subscribes to connection status changes, which redraw the notification through
 * updateNotification. Each start command checks the stored session, creates the channel, promotes
 * the service to foreground, registers a default network callback once, asks the connection
 * manager to ensure a connection and reposts the keep-alive task. onDestroy removes the listener,
 * callback and task and releases the wake lock. The shared connected field lets the notification
 * be rebuilt only when the status actually flips.
 */
package com.chat.im.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import com.lorvevan.wukongim.R
import com.lorvevan.wukongim.TeenNetworkPolicy
import com.lorvevan.wukongim.utils.WKLoggerUtils

import wkim.connection.KeepAliveTask
import wkim.connection.ServiceNetworkCallback

class IMForegroundService : Service() {
    var wakeLock: PowerManager.WakeLock? = null
    val mainHandler = Handler(Looper.getMainLooper())
    var stopRequested: Boolean = false
    var connectivityManager: ConnectivityManager? = null
    var networkCallbackRegistered: Boolean = false
    val networkCallback = ServiceNetworkCallback(this)
    val keepAliveTask = KeepAliveTask(this)
     /**
      * Null until the first status arrives, so the first report always posts a notification, while
      * start commands treat null as not connected.
      */
     var connected: Boolean? = null

     override fun onBind(intent: Intent?): IBinder? = null

     override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChangJi:message-connection")
        // Not reference-counted, so one release in onDestroy frees the lock however many times
        // acquire ran.
        lock.setReferenceCounted(false)
        wakeLock = lock
        // The timeout is 10 × 60 × 1000 = 600000 ms, so the lock lapses on its own after ten
        // minutes.
        if (!lock.isHeld) lock.acquire(10 * 60 * 1000L)
        com.lorvevan.wukongim.WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("im_foreground_service") { status, _ ->
             // Status codes 1, 3 and 6 are shown as connected
             updateNotification(status == 1 || status == 3 || status == 6)
         }
    }

     override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returning START_NOT_STICKY here keeps the system from recreating a service that has no
        // session to serve.
        if (!hasValidSession()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Channels exist only from API 26; creating the same channel id again on later starts is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                "im_keep_alive_v2",
                 getString(R.string.background_connection_notification),
                android.app.NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.background_connection_notification_desc)
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
         // A repeated start keeps the status the link last reported; the first one shows it recovering.
         val notification = buildNotification(connected == true)
         // On API 34 and above the foreground service type must be passed; older versions use the
         // two-argument form.
         try {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                 startForeground(
                     10086,
                     notification,
                     android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                 )
             } else {
                 startForeground(10086, notification)
             }
         } catch (error: RuntimeException) {
             // From API 31 the system may refuse a foreground start; the service stops quietly in
             // that case and rethrows any other runtime error.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                 error is android.app.ForegroundServiceStartNotAllowedException
             ) {
                 WKLoggerUtils.getInstance().e(
                     "Foreground message service denied by system; wait for foreground restart"
                 )
                 stopSelf()
                 return START_NOT_STICKY
             }
             throw error
         }
        // The flag prevents registering the same callback twice across repeated starts; if
        // registration throws, the flag stays false and a later start retries.
        if (!networkCallbackRegistered) {
             connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
             try {
                 connectivityManager?.registerDefaultNetworkCallback(networkCallback)
                 networkCallbackRegistered = true
             } catch (_: Throwable) {
             }
        }
        com.lorvevan.wukongim.WKIM.getInstance().getConnectionManager().ensureConnection()
        // Removing before posting leaves at most one queued keep-alive run, however many start
        // commands arrive.
        mainHandler.removeCallbacks(keepAliveTask)
        mainHandler.post(keepAliveTask)
        return START_STICKY
    }

    fun hasValidSession(): Boolean {
        // A valid session needs no restriction, the agreement flag cleared, and non-empty uid and
        // token.
        if (TeenNetworkPolicy.isRestricted()) return false
        val prefs = getApplicationContext().getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE)
        // A missing key reads as true, so a fresh install counts as having no session.
        if (prefs.getBoolean("show_agreement_dialog_v3_20261101", true)) return false
        val uid = prefs.getString("wk_uid", "") ?: ""
        if (uid.isEmpty()) return false
        val token = prefs.getString("wk_token", "") ?: ""
        return token.isNotEmpty()
    }

    fun updateNotification(isConnected: Boolean) {
        // Drops repeated states, so statuses 1 then 3 both map to true and only the first one
        // posts.
        if (connected == isConnected) return
        connected = isConnected
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Uses the same id as startForeground, so this replaces the foreground notification in
        // place.
        notificationManager.notify(10086, buildNotification(isConnected))
    }

    fun buildNotification(isConnected: Boolean): android.app.Notification {
         // Tapping opens the app's launch activity; FLAG_IMMUTABLE is required when targeting API
         // 31 and above.
         val contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
         return androidx.core.app.NotificationCompat.Builder(this, "im_keep_alive_v2")
            .setContentTitle(getString(R.string.background_connection_notification))
            .setContentText(getString(if (isConnected) R.string.background_connection_connected else R.string.background_connection_recovering))
             .setSmallIcon(applicationInfo.icon)
             .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
             .build()
    }

     override fun onDestroy() {
        mainHandler.removeCallbacks(keepAliveTask)
        com.lorvevan.wukongim.WKIM.getInstance().getConnectionManager().removeOnConnectionStatusListener("im_foreground_service")
        // Unregistering is attempted only if registration succeeded, and any error it throws is
        // ignored.
        if (networkCallbackRegistered) {
            try {
                 connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (_: Throwable) {
            }
        }
         networkCallbackRegistered = false
         stopRequested = false
         connectivityManager = null
         // Released only if still held, since the timed acquire may already have expired.
         wakeLock?.let {
             if (it.isHeld) it.release()
         }
         wakeLock = null
         super.onDestroy()
     }

     companion object { const val DEFAULT_FLAG = 0 }
 }
