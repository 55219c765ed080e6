// Replacement for VideoForegroundService of TUIKit's common library, which no registry serves: a
// foreground service that shows what it was started with.
package com.trtc.tuikit.common.foregroundservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class VideoForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle(intent?.getStringExtra(TITLE))
            .setContentText(intent?.getStringExtra(DESCRIPTION))
            .setSmallIcon(intent?.getIntExtra(ICON, 0) ?: 0)
            .build()
        startForeground(1, notification)
        return START_NOT_STICKY
    }

    companion object {
        const val CHANNEL = "video"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val ICON = "icon"

        fun start(context: Context, title: String, description: String, icon: Int) {
            context.startForegroundService(Intent(context, VideoForegroundService::class.java)
                .putExtra(TITLE, title).putExtra(DESCRIPTION, description).putExtra(ICON, icon))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VideoForegroundService::class.java))
        }
    }
}
