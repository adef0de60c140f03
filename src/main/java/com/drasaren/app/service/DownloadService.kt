/*
 * Keeps a foreground progress notification up while downloads run, and posts a separate notice
 * when one finishes. start launches the service unless the running flag is set. onStartCommand
 * then promotes the service to the foreground. A coroutine started in onCreate follows the
 * repository's progress map, refreshes the count and mean under one id, and stops the service once
 * the map is empty.
 */
package com.drasaren.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.drasaren.app.data.repository.DownloadRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Foreground service kept while downloads run; shows their overall progress. */
@AndroidEntryPoint(Service::class)
class DownloadService : Hilt_DownloadService() {

    @Inject lateinit var repository: DownloadRepository

    /**
     * Uses the main dispatcher with a SupervisorJob. It is cancelled in onDestroy, which ends the
     * collection below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        scope.launch {
            repository.downloadProgressMap.collect { map ->
                if (map.isEmpty()) {
                    running = false
                    ServiceCompat.stopForeground(this@DownloadService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    notify(this@DownloadService, PROGRESS_ID, progressNotification(map.size, map.values.average()))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val map = repository.downloadProgressMap.value
        // The service was started through startForegroundService, so it has to call
        // startForeground promptly for each start request.
        ServiceCompat.startForeground(
            this, PROGRESS_ID, progressNotification(map.size, map.values.average()),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }

    private fun progressNotification(count: Int, average: Double) =
        builder(this, android.R.drawable.stat_sys_download)
            .setContentTitle("Téléchargement en cours")
            .setContentText(if (count > 1) "$count téléchargements" else "1 téléchargement")
            .setProgress(100, (average.takeIf { !it.isNaN() } ?: 0.0).times(100).toInt(), false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val PROGRESS_ID = 1001

        // start reads this from the caller's thread and the service writes it, hence the volatile
        // marker.
        @Volatile
        private var running = false

        /** Starts the service unless it runs; the system may refuse it while the app is in the background. */
        fun start(context: Context) {
            if (running) return
            // Any failure, such as the system refusing a background start, is swallowed, so the
            // call may start nothing.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java)) }
        }

        fun notifyCompleted(context: Context, title: String) {
            val n = builder(context, android.R.drawable.stat_sys_download_done)
                .setContentTitle("Téléchargement terminé")
                .setContentText(title)
                .setAutoCancel(true)
                .build()
            // The title's hash is the id, so finishing the same title again replaces its earlier
            // notice.
            notify(context, title.hashCode(), n)
        }

        private fun builder(context: Context, icon: Int): NotificationCompat.Builder {
            // Channels exist only from Android O. Creating the same id again has no further
            // effect, so every build may call this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Téléchargements", NotificationManager.IMPORTANCE_LOW)
                )
            }
            return NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(icon)
        }

        private fun notify(context: Context, id: Int, notification: android.app.Notification) {
            // Without the notification permission nothing is shown.
            runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
        }
    }
}
