/*
 * Main entry screen: onCreate wires up process singletons (network context, server connection
 * cache, device reporter), requests location and notification permissions, starts the background
 * update check, the crash-log task and periodic device reports, registers a USB receiver and
 * finally hosts the Compose screen. USB attach intents from launch or from onNewIntent pass
 * through handleUsbDevice, which forwards only PTP cameras, and only while transferMode is true,
 * to TransferActivity. transferMode is turned on by setTransferMode and cleared on every onResume,
 * so it must be set after the screen resumes to have effect. The log buffer is flushed with a
 * bounded wait in onPause, onStop and onDestroy.
 */
package com.example.paimalink

import app.network.NetworkHolder
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.camera.CameraBrand
import com.example.paimalink.ui.screen.ScreenComposable
import com.example.paimalink.util.FileLogger
import app.ui.transfer.BackgroundTask
import usb.UsbReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.photo.util.EnhancedCrashHandler
import app.camera3.DeviceReportManager
import app.camera3.ServerConnectionCacheManager
import app.camera3.ServerVerifyCoroutine
import app.camera.cache.ServerConnectionCache
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.camera3.UpdateManager
import app.download.DownloadState
import app.download.Downloading
import com.example.paimalink.service.DownloadKeepAliveService
import app.transfer3.UsbEventHandler

/**
 * 应用主Activity
 */
class MainActivity : ComponentActivity() {

    // USB设备监控
    private var usbMonitor: UsbReceiver? = null

    // 服务器连接缓存管理器
    var connectionCacheManager: ServerConnectionCacheManager? = null

    // 传输模式状态
    private var transferMode = false

    /**
     * Tag for every FileLogger call in this activity.
     */
    val logTag = "MainActivity"

    // 权限请求码
    private val locationPermissionRequestCode = 1001
    /**
     * Only the location code has a branch in onRequestPermissionsResult, so the notification
     * result is not acted on here.
     */
    private val notificationPermissionRequestCode = 1002

    /**
     * Holds the job from launchBackgroundUpdateCheck; it stays null when the startup check is
     * disabled.
     */
    var updateJob: Job? = null // 用于跟踪后台更新检查任务

    /**
     * 设置是否为传输模式
     */
    fun setTransferMode(isTransferMode: Boolean) {
        // handleUsbDevice drops every device while this is false, and onResume resets it to false.
        transferMode = isTransferMode
        FileLogger.i(logTag, "传输模式状态: ${if (transferMode) "启用" else "禁用"}")
    }

    /**
     * Quick connect (the confirm of the quick-connect dialog): verifies the cached PC, then closes
     * the dialog and opens the transfer screen with its IP; a failure is shown as a toast.
     */
    suspend fun handleCameraEvent(
        state: ServerConnectionCache,
        hasValidatedGallery: MutableState<Boolean>,
        isRefreshing: MutableState<Boolean>
    ) {
        // The !! throws if this runs before onCreate has assigned connectionCacheManager;
        // quickConnect returns an error message, or null on success.
        val error = ServerVerifyCoroutine(state, connectionCacheManager!!).quickConnect()
        // Cleared before the branch so the refresh indicator stops on both the failure and the
        // success path.
        isRefreshing.value = false
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            return
        }
        // Reset only on success; after a failed connect the gallery flag keeps its value.
        hasValidatedGallery.value = false
        startActivity(Intent(this, TransferActivity::class.java).putExtra("SERVER_IP", state.serverIp))
    }

    /**
     * USB设备处理：仅允许相机品牌、PTP 接口过滤、权限检查与跳转
     */
    fun handleUsbDevice(device: UsbDevice) {
        // fromValue maps the USB vendor id to a known brand, and UNKNOWN means no brand matched.
        val cameraBrand = CameraBrand.fromValue(device.vendorId)

        // 仅允许插入的设备为相机（vendorId 匹配任一已知相机品牌），否则忽略
        if (cameraBrand == CameraBrand.UNKNOWN) {
            // The format pads to four hex digits, e.g. vendorId 1200 is logged as VID=0x04B0.
            FileLogger.i(logTag, "非相机设备，忽略: VID=" + String.format("0x%04X", device.vendorId))
            return
        }

        // PTP 接口过滤：查找 class=0x06 的接口（PTP 模式标准），宾得设备不视为 PTP 设备
        val ptpBrand = CameraBrand.fromValue(device.vendorId)
        // A device counts as PTP when any interface has class 0x06 and the brand is not PENTAX.
        // For example, a camera that exposes only a mass-storage interface (class 0x08), as when
        // charging, fails this test and is ignored.
        val hasPTP = ptpBrand != CameraBrand.UNKNOWN && ptpBrand != CameraBrand.PENTAX &&
                (0 until device.interfaceCount).any { i ->
                    device.getInterface(i).interfaceClass == 0x06 // UsbConstants.USB_CLASS_STILL_IMAGE
                }

        if (!hasPTP) {
            FileLogger.i(
                logTag,
                "无 PTP 接口，疑似关机/充电中相机，忽略: ${cameraBrand.brandName}, " +
                        "VID=${String.format("0x%04X", device.vendorId)}, " +
                        "deviceName=${device.deviceName}"
            )
            return
        }

        // This check comes after the brand and PTP filters, so non-camera devices are logged as
        // such even outside transfer mode.
        if (!transferMode) {
            FileLogger.i(logTag, "不在传输模式，忽略USB设备连接: ${device.deviceName}")
            return
        }

        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        // Permission is only logged; in both cases the device is handed to TransferActivity, which
        // requests permission itself.
        if (usbManager.hasPermission(device)) {
            FileLogger.i(logTag, "已有权限，转交 TransferActivity 连接")
        } else {
            FileLogger.i(logTag, "没有权限，转交 TransferActivity 统一请求权限")
        }

        val transferIntent = Intent(this, TransferActivity::class.java).apply {
            putExtra(UsbManager.EXTRA_DEVICE, device)
            // With CLEAR_TOP plus SINGLE_TOP, an existing TransferActivity is brought forward and
            // receives the device in onNewIntent instead of a second instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(transferIntent)
    }

    /**
     * 统一处理 Intent 中的 USB 设备附加逻辑
     */
    private fun handleUsbAttachIntent(intent: Intent?) {
        // Only attach intents are handled; a normal launcher intent passes through untouched.
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // From API 33 the typed getParcelableExtra is used, and older releases fall back to
            // the deprecated untyped form. A missing extra yields null, and then nothing happens.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }

            device?.let {
                FileLogger.i(logTag, "从 Intent 中获取到 USB 设备: ${it.deviceName}")
                // 使用统一处理函数，确保包含 PTP 接口过滤和权限判断
                handleUsbDevice(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 初始化RetrofitClient的应用上下文
        NetworkHolder.appContext = applicationContext
        FileLogger.i(logTag, "RetrofitClient 已初始化")

        // 初始化服务器连接缓存管理器（单例）
        connectionCacheManager = ServerConnectionCacheManager.instance ?: synchronized(ServerConnectionCacheManager) {
            // Double-checked creation: the first read skips the lock, and the re-check inside
            // synchronized stops two callers from building two managers.
            ServerConnectionCacheManager.instance ?: ServerConnectionCacheManager(applicationContext).also {
                ServerConnectionCacheManager.instance = it
            }
        }
        FileLogger.i(logTag, "服务器连接缓存管理器已初始化")

        // 请求位置权限（用于获取WiFi名称）
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            FileLogger.i(logTag, "请求位置权限以获取WiFi名称")
            // The request is asynchronous and its result arrives in onRequestPermissionsResult;
            // coarse location is requested together with fine.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                locationPermissionRequestCode
            )
        }

        // Android 13+ 请求通知权限（前台服务保活需要显示通知）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // this request.
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                FileLogger.i(logTag, "请求通知权限以显示保活前台服务通知")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    notificationPermissionRequestCode
                )
            }
        }

        // 保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 启动设备上报
        val deviceReportManager = DeviceReportManager.instance ?: synchronized(DeviceReportManager) {
            // Same double-checked singleton pattern as the connection cache manager above.
            DeviceReportManager.instance ?: DeviceReportManager(applicationContext, 0).also {
                DeviceReportManager.instance = it
            }
        }
        // Running in lifecycleScope on IO keeps reporting off the main thread and cancels it when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            deviceReportManager.startPeriodicReport()
        }
        FileLogger.i(logTag, "设备上报管理器已启动")

        // 检查App更新（后台执行，不阻塞主界面）
        launchBackgroundUpdateCheck()

        // lifecycleScope defaults to the main dispatcher, so BackgroundTask (kind 8, the crash-log
        // check) starts on the main thread.
        @Suppress("UNCHECKED_CAST")
        lifecycleScope.launch(block = BackgroundTask(this, null, 8) as suspend CoroutineScope.() -> Unit)

        // 初始化并注册USB事件监控
        usbMonitor = UsbReceiver(
            UsbEventHandler(this, 0), // 已连接
            UsbEventHandler(this, 1), // 已断开
            UsbEventHandler(this, 2), // 已授权
            UsbEventHandler(this, 3), // 权限被拒绝
            null,
            "MainActivity"
        )
        // Registration here is paired with unregister in onDestroy.
        usbMonitor?.register(this)

        // 统一处理 Intent 中的 USB 设备附加逻辑（包含 PTP 接口过滤和权限判断）
        handleUsbAttachIntent(intent)

        setContent {
            // The screen receives this activity and the saved state.
            ScreenComposable(this, savedInstanceState)
        }
    }

    /**
     * 在 onDestroy 中刷新日志缓冲区
     */
    override fun onDestroy() {
        super.onDestroy()
        usbMonitor?.unregister(this)

        FileLogger.i(logTag, "应用正在销毁，刷新日志缓冲区...")
        // Blocks the calling main thread for up to 3000 ms while buffered log lines are written.
        FileLogger.flushBlocking(3000L)
    }

    /**
     * 处理新的 Intent（USB设备连接）
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        FileLogger.i(logTag, "收到新的 Intent: ${intent.action}")
        // Attach intents that reach an already running instance arrive here rather than in
        // onCreate.
        handleUsbAttachIntent(intent)
    }

    /**
     * 在 onPause 中刷新日志缓冲区
     */
    override fun onPause() {
        super.onPause()
        FileLogger.i(logTag, "应用进入后台，刷新日志缓冲区...")
        // 等待刷新完成，最多 2000ms
        val success = FileLogger.flushBlocking(2000L)
        // flushBlocking returns false when the flush did not finish within the 2000 ms limit.
        if (success) {
            FileLogger.i(logTag, "日志缓冲区刷新成功")
        } else {
            FileLogger.w(logTag, "日志缓冲区刷新失败")
        }
    }

    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            locationPermissionRequestCode -> {
                // Only the first result is checked, which is FINE_LOCATION, the first entry of the
                // request array. An empty array, as from an interrupted request, is logged as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.i(logTag, "位置权限已授予")
                } else {
                    FileLogger.w(logTag, "位置权限被拒绝，无法获取WiFi名称")
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        FileLogger.i(logTag, "应用onStop，刷新日志缓冲区...")
        // Runs after the onPause flush, so leaving the screen can block for up to 2000 ms twice.
        FileLogger.flushBlocking(2000L)
    }

    /**
     * 应用回到前台时将传输模式设置为false
     */
    override fun onResume() {
        super.onResume()
        EnhancedCrashHandler.instance?.updateLastActiveTime(this, "resumed")
        FileLogger.i(logTag, "应用回到前台，重置传输模式")
        // Runs on every resume, including a return from TransferActivity.
        transferMode = false
    }

    /**
     * 启动后台App更新检查（不阻塞主界面）
     */
    private var updateDownloadKeepAlive = false

    /**
     * 更新包下载状态变化：下载期间以前台服务保活，下载结束（完成、失败或空闲）后停止。
     */
    fun onUpdateDownloadStateChanged(state: DownloadState) {
        val downloading = state is Downloading
        // Only transitions act, so repeated Downloading states start the service once. The first
        // non-Downloading state after that stops it once.
        if (downloading == updateDownloadKeepAlive) return
        updateDownloadKeepAlive = downloading
        if (downloading) DownloadKeepAliveService.start(this) else DownloadKeepAliveService.stop(this)
    }

    private fun launchBackgroundUpdateCheck() {
        val updateManager = UpdateManager.getInstance(this)
        // A null config, like a disabled checkUpdateOnStartup, skips the check.
        val currentConfig = updateManager.currentConfig

        if (currentConfig != null && currentConfig.checkUpdateOnStartup) {
            FileLogger.i(logTag, "开始后台检查App更新")
            // Launched on lifecycleScope's main dispatcher and cancelled when the activity is
            // destroyed.
            updateJob = lifecycleScope.launch {
                updateManager.checkForUpdate()
            }
        } else {
            FileLogger.i(logTag, "未启用启动时检查更新")
        }
    }

}
