package com.example.paimalink.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.example.paimalink.util.FileLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * 保活前台服务：传输页与相机连接期间保持进程在前台，避免系统回收 USB 会话。
 * 启停由 CommonUtils.startKeepAlive / stopKeepAlive 请求；activeConnections 记录使用中的传输页数。
 */
class KeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "相机连接保活", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("相机传输运行中")
            .setContentText("保持与相机的连接（传输页 ${activeConnections.get()} 个）")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        running = true
        FileLogger.i("KeepAliveService", "保活服务已启动, activeConnections=${activeConnections.get()}")
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        FileLogger.i("KeepAliveService", "保活服务已停止")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1001

        /** 使用中的传输页数：TransferActivity onCreate 加一、onDestroy 减一（不小于 0） */
        @JvmField
        val activeConnections = AtomicInteger(0)

        /** 服务是否处于前台运行 */
        @Volatile
        @JvmStatic
        var running: Boolean = false
            private set
    }
}
