package com.example.paimalink.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.hardware.usb.UsbManager
import com.example.paimalink.util.FileLogger
import java.util.concurrent.atomic.AtomicInteger
import notification.NotificationContent
import app.camera.TransferCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 保活前台服务：传输页与相机连接期间保持进程在前台，避免系统回收 USB 会话。
 * 启停由 CommonUtils.startKeepAlive / stopKeepAlive 请求；activeConnections 记录使用中的传输页数。
 */
class KeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "相机连接保活", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(
            lastNotificationContent ?: defaultContent())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
        running = true
        // The keep-alive monitor (TransferCoroutine kind 1) keeps the notification in step with the camera,
        // the transfer screen and the storage while the service runs.
        if (monitorJob?.isActive != true) {
            monitorJob = monitorScope.launch { TransferCoroutine(1, null, null, this@KeepAliveService)(this) }
        }
        FileLogger.i("KeepAliveService", "保活服务已启动, activeConnections=${activeConnections.get()}")
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        monitorJob?.cancel()
        FileLogger.i("KeepAliveService", "保活服务已停止")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val monitorScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var monitorJob: Job? = null

    /** Content last posted by the keep-alive monitor; set only after notify succeeds. */
    var lastNotificationContent: NotificationContent? = null

    /** camera/activity/storage summary last sent to diagnostics. */
    var lastStateSummary: String? = null

    private var foreground = false

    private fun defaultContent() = NotificationContent("相机传输运行中", "保持与相机的连接（传输页 ${activeConnections.get()} 个）")

    /** Free space of the app's storage is below LOW_STORAGE_BYTES. */
    fun isStorageLow(): Boolean = filesDir.usableSpace < LOW_STORAGE_BYTES

    /** Ongoing notification with the given content; tapping it opens the app. */
    fun buildNotification(content: NotificationContent): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setOngoing(true)
            .build()
    }

    /**
     * Keeps the service in the foreground while [keepForeground]; otherwise leaves the foreground,
     * removing the notification when [removeNotification].
     */
    fun updateForegroundState(cameraConnected: Boolean, activityAlive: Boolean, keepForeground: Boolean, removeNotification: Boolean) {
        if (keepForeground == foreground) return
        if (keepForeground) {
            val content = lastNotificationContent ?: defaultContent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(content), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(content))
            }
        } else {
            stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
        }
        foreground = keepForeground
        FileLogger.i("KeepAliveService", "前台状态: foreground=$keepForeground, camera=$cameraConnected, activity=$activityAlive")
    }

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1017
        private const val LOW_STORAGE_BYTES = 500L * 1024L * 1024L

        @Volatile
        private var appContext: Context? = null

        /** A PTP camera (interface class 6) is attached and this app may use it. */
        @JvmStatic
        fun isCameraConnected(): Boolean {
            val manager = appContext?.getSystemService(USB_SERVICE) as? UsbManager ?: return false
            return manager.deviceList.values.any { device ->
                manager.hasPermission(device) && (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == 6 }
            }
        }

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
