/*
 * Keeps an active LiveKit call running in the background by promoting the service to the
 * foreground, with an ongoing notification that reopens the matching call screen. Each start
 * command reads the shared LiveKitManagerV2 singleton. If a room exists and permissions allow, it
 * picks foreground service types, calls startForeground, then launches one coroutine running
 * monitorRoomLoop over that room. If promotion is impossible or rejected,
 * finishPendingForegroundStart still posts a brief notification before stopping. Monitoring jobs
 * live in serviceScope and are cancelled on stop or destroy.
 */
package cn.telrenix.im.livekit.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.telrenix.im.livekit.GroupVoiceMeetingActivity
import cn.telrenix.im.livekit.LiveKitManagerV2
import cn.telrenix.im.livekit.LiveVideoCallingActivity
import cn.telrenix.im.livekit.LiveVideoReceivingActivity
import cn.telrenix.im.livekit.R

import com.lorvevan.wukongim.entity.WKChannelType

import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LiveKitForegroundService : Service() {

    /**
     * SupervisorJob stops one failing child from cancelling the whole scope. Main.immediate runs
     * monitoring on the main thread and starts it without re-dispatch when already there.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var roomMonitorJob: Job? = null
    /**
     * Holds the Room the current job watches, so repeated start commands for the same room do not
     * restart monitoring.
     */
    private var monitoredRoom: Room? = null
    /**
     * Internal so monitorRoomLoop can assign it. It is cancelled whenever monitoring restarts or
     * stops.
     */
    internal var participantGraceJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Every path ends in either a successful startForeground or a call to
     * finishPendingForegroundStart, so no start is left without a foreground notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val manager = LiveKitManagerV2.instance
        val micGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // Group voice listeners without microphone access can still stay in the room for playback.
        val playbackOnly = manager.channelType == WKChannelType.GROUP && manager.callType == 2 && !micGranted
        // Promotion needs a room, a callType of 1 or 2, and either microphone permission or the
        // playback-only case. For example, callType 1 with the microphone denied falls through to
        // finishPendingForegroundStart.
        if (
            manager.room != null && manager.callType in listOf(2, 1) &&
            (micGranted || playbackOnly)
        ) {
            // Group voice is checked first. Otherwise a non-null acceptConfig selects the
            // receiving screen, and anything else gets the calling screen.
            val targetClass = if (manager.channelType == WKChannelType.GROUP && manager.callType == 2) {
                GroupVoiceMeetingActivity::class.java
            } else if (manager.acceptConfig != null) {
                LiveVideoReceivingActivity::class.java
            } else {
                LiveVideoCallingActivity::class.java
            }

            val backIntent = Intent(this, targetClass).apply {
                // These flags bring an existing call screen to the front instead of stacking a new
                // instance.
                this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                if (targetClass == GroupVoiceMeetingActivity::class.java) {
                    // If one of these getters throws, runCatching substitutes the default, so the
                    // notification can still be built.
                    putExtra("channelId", runCatching { manager.channelId }.getOrDefault(""))
                    putExtra("channelName", runCatching { manager.channelName }.getOrDefault("群语音"))
                    putExtra("roomName", runCatching { manager.roomName }.getOrDefault(""))
                    putExtra("isHost", manager.roomConfig != null)
                }
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // each start refreshes channel data. FLAG_IMMUTABLE keeps the receiver from altering
            // the intent.
            val contentIntent = PendingIntent.getActivity(
                this, DEFAULT_NOTIFICATION_ID, backIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(applicationInfo.loadLabel(packageManager))
                .setContentText("通话进行中，点按返回")
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            val notification: Notification = builder.build()

            try {
                // Before API 30 startForeground takes no type argument, so the manifest types
                // apply.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    startForeground(DEFAULT_NOTIFICATION_ID, notification)
                } else {
                    val cameraGranted = ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                    // Types are combined as bit flags. A playback-only listener gets
                    // MEDIA_PLAYBACK alone. A callType 1 call with microphone and camera granted
                    // gets MEDIA_PLAYBACK, MICROPHONE and CAMERA.
                    var serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    if (!playbackOnly) {
                        serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    }
                    if (manager.callType == 1 && cameraGranted) {
                        serviceType = serviceType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    }
                    startForeground(
                        DEFAULT_NOTIFICATION_ID,
                        notification,
                        serviceType,
                    )
                }
                // Monitoring begins only after startForeground returns. An exception skips it.
                monitorRoom(manager)
            } catch (error: Exception) {
                Log.w("ChangJiCall", "Call foreground promotion rejected: ${error.javaClass.simpleName}")
                // The rejected start is still closed out with a foreground notification, and then
                // the service stops. The toast tells the user background calling is unavailable.
                finishPendingForegroundStart(startId)
                Toast.makeText(
                    applicationContext,
                    R.string.call_background_unavailable,
                    Toast.LENGTH_SHORT,
                ).show()
            }
            // NOT_STICKY stops the system from recreating the service after it is killed.
            return START_NOT_STICKY
        }
        finishPendingForegroundStart(startId)
        return START_NOT_STICKY
    }

    private fun finishPendingForegroundStart(startId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a service started with startForegroundService must reach startForeground
            // even when it is about to stop, so a minimal "ended" notification is posted first.
            // Failures are only logged.
            val pending = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(applicationInfo.loadLabel(packageManager))
                .setContentText("通话已结束")
                .build()
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(
                        DEFAULT_NOTIFICATION_ID,
                        pending,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    )
                } else {
                    startForeground(DEFAULT_NOTIFICATION_ID, pending)
                }
            } catch (error: SecurityException) {
                Log.w("ChangJiCall", "Playback-only foreground promotion denied", error)
            } catch (error: IllegalStateException) {
                Log.w("ChangJiCall", "Playback-only foreground promotion unavailable", error)
            }
        }
        // stopSelfResult succeeds only when startId is the latest start. If a newer start has
        // arrived, its monitor and notification are left in place.
        if (stopSelfResult(startId)) {
            stopRoomMonitor()
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    private fun monitorRoom(manager: LiveKitManagerV2) {
        val currentRoom = manager.room ?: return
        // Identity comparison: the same Room instance with a live job means nothing to do. A new
        // instance or a finished job restarts monitoring.
        if (monitoredRoom === currentRoom && roomMonitorJob?.isActive == true) return

        roomMonitorJob?.cancel()
        // Any pending grace job belongs to the previously watched room, so it is cancelled with
        // that room's monitor.
        participantGraceJob?.cancel()
        monitoredRoom = currentRoom
        roomMonitorJob = serviceScope.launch {
            currentRoom.monitorRoomLoop(this@LiveKitForegroundService, manager)
        }
    }

    override fun onDestroy() {
        // Clears the job references before the scope itself is cancelled.
        stopRoomMonitor()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun stopRoomMonitor() {
        participantGraceJob?.cancel()
        roomMonitorJob?.cancel()
        participantGraceJob = null
        roomMonitorJob = null
        monitoredRoom = null
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW makes the call notification silent. Re-creating a channel with the same
        // ID on later starts does not duplicate it.
        val channel =
            NotificationChannel(DEFAULT_CHANNEL_ID, "Foreground", NotificationManager.IMPORTANCE_LOW)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Also used as the PendingIntent request code, and shared by both the ongoing and the
         * "ended" notifications, so each replaces the other.
         */
        const val DEFAULT_NOTIFICATION_ID = 3456
        const val DEFAULT_CHANNEL_ID = "livekit_call_foreground"
        const val PARTICIPANT_DISCONNECT_GRACE_MS = 30_000L
    }
}
