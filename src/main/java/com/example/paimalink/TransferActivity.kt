package com.example.paimalink

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.ui.transfer.DialogContentLambda
import app.camera3.PhotoMetadataCacheManager as ItemLoader
import app.camera.UsbCameraSession
import com.example.paimalink.service.KeepAliveService
import com.example.paimalink.util.FileLogger
import core.CoroutineUtils
import app.photo.util.EnhancedCrashHandler
import diagnostics.DiagnosticsLog
import diagnostics.ProcessorMonitor
import app.helpers.CommonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.camera3.BindingManager
import app.camera3.CloudGallery
import app.camera3.LanComputer
import app.camera3.ServerConnectionCacheManager
import app.camera3.TransferListener
import app.camera3.UploadSettings
import app.camera3.UsbConnectionHandler
import usb.UsbReceiver

/**
 * Hosts the transfer screen. onCreate picks the upload destination, wires a USB connection handler
 * to a broadcast receiver and counts itself into the keep-alive service. The lifecycle callbacks
 * feed diagnostics, and onDestroy releases what onCreate acquired.
 */
class TransferActivity : ComponentActivity() {

    /**
     * Assigned in onCreate. onResume, onNewIntent and onDestroy read it without an isInitialized
     * check, so they rely on onCreate having run first.
     */
    lateinit var usbConnectionHandler: UsbConnectionHandler
    /**
     * Assigned in onCreate from CoroutineUtils. onTrimMemory and onDestroy guard it with
     * isInitialized before reading cameraState.
     */
    lateinit var cameraService: UsbCameraSession

    // 自动开始标志：普通进入页面后需要等连接就绪再自动开始。
    // USB 热插拔拉起场景下直接允许自动开始，不等待会话就绪。
    var autoStartPending = true

    /**
     * Launchers must be registered before the activity reaches STARTED, so both are field
     * initializers. Results arrive after onCreate, by which point photoImportManager has been
     * assigned.
     */
    val contentLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        photoImportManager.handleMediaSelectionResult(uris)
    }

    /**
     * Used only by launchCamera. The callback receives just a success flag, not the photo URI.
     */
    private val photoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        photoImportManager.handleCameraResult(success)
    }

    // 🔧 缓存管理
    lateinit var metadataCacheManager: ItemLoader

    // 🔧 业务场景管理器
    lateinit var photoImportManager: ServerConnectionCacheManager

    // 🔧 本次会话的传输目的地（LAN 服务器 或 云端系列）
    private var transferDestination: TransferListener? = null

    // 网格提示：传输页组合期间由 TransferScreenContent 设置，离开组合时清空
    var gridToastHintListener: (() -> Unit)? = null

    // 🔧 真机诊断：记录 Activity 最近一次 stop 的时刻（ms），用于在 onDestroy
    // 中计算 stoppedForMs。值为 null 表示本会话 onStart 之后从未 stop。
    private var stoppedAtMillis: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // ✅ 初始化缓存管理器
        metadataCacheManager = ItemLoader(applicationContext)

        // ✅ 异步加载缓存数据
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed first.
            // The matching saveToDisk in onDestroy uses the application scope instead.
            metadataCacheManager.loadFromDisk()
        }

        // 保持屏幕亮屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 读取首选服务器 IP
        val sharedPrefs = getSharedPreferences("transfer_settings", MODE_PRIVATE)
        // A SERVER_IP extra equal to "未知" is treated as absent, so it neither selects a LAN
        // destination nor overwrites the stored server_ip.
        val serverIpExtra = intent.getStringExtra("SERVER_IP")?.takeIf { it != "未知" }

        // 读取当前传输目的地，优先级：
        //   0a. savedInstanceState 恢复（屏幕旋转 / 系统回收 Activity）
        //   0b. Intent extras 指定的云端目的地（需 Pro 有效）
        //   0c. SERVER_IP extras 指定的 LAN 服务器
        //   1. USB 默认上云（开启 + 默认空间 + Pro 有效）
        //   2. LAN 历史值（SharedPreferences），否则 "未知"
        transferDestination = savedInstanceState?.getString("transfer_dest_value")?.let { restoreValue ->
            when (savedInstanceState.getString("transfer_dest_kind")) {
                "cloud" -> CloudGallery(
                    galleryId = restoreValue,
                    name = savedInstanceState.getString("transfer_dest_name").orEmpty(),
                    forwardingHint = if (savedInstanceState.containsKey("transfer_dest_forwarding")) {
                        // onSaveInstanceState writes this key only when the hint was non-null, so
                        // a missing key restores null rather than false, which keeps all three
                        // states.
                        savedInstanceState.getBoolean("transfer_dest_forwarding")
                    } else {
                        null
                    }
                )
                "lan" -> LanComputer(serverIp = restoreValue)
                else -> null
            }
        } ?: run {
            // Cloud extras count only when TRANSFER_DEST is "cloud". A blank gallery id yields
            // null, as if no cloud destination had been sent.
            val cloudGalleryId = intent?.takeIf {
                it.getStringExtra("TRANSFER_DEST") == "cloud"
            }?.getStringExtra("CLOUD_GALLERY_ID")?.takeIf { !it.isNullOrBlank() }
            val cloudGalleryName = if (cloudGalleryId != null) {
                intent.getStringExtra("CLOUD_GALLERY_NAME").orEmpty()
            } else {
                ""
            }
            // Same three-state rule as the restore path: the hint is null when the extra is
            // absent, and true or false only when it is present.
            val cloudForwarding = if (cloudGalleryId != null && intent.hasExtra("CLOUD_FORWARDING")) {
                intent.getBooleanExtra("CLOUD_FORWARDING", false)
            } else {
                null
            }
            val cloudDest = cloudGalleryId?.let {
                CloudGallery(galleryId = it, name = cloudGalleryName, forwardingHint = cloudForwarding)
            }

            val rememberedServer = sharedPrefs.getString("server_ip", null)
            val usbSettings = UploadSettings.getSettings(this)
            // Pro status is read once here and gates both cloud branches below.
            val galleryPro = BindingManager.lock.getInstance(this).subscription.isPro.value
            val defaultGalleryId = usbSettings.defaultGalleryId
            // Branches are tried in order. Example: the intent names cloud gallery "g1" but Pro is
            // false, and SERVER_IP is absent. The first branch fails, the second is skipped, the
            // USB default also needs Pro and is skipped, so the result is LanComputer with the
            // remembered IP, or "未知" if none is stored.
            when {
                // 0b. Intent extras 指定的云端目的地，仅在 Pro 有效时采用
                cloudDest != null && galleryPro -> cloudDest
                // 0c. SERVER_IP extras 指定的 LAN 服务器
                !serverIpExtra.isNullOrBlank() -> LanComputer(serverIp = serverIpExtra)
                // 1. USB 默认上云：开启、默认空间 id 非空且 Pro 有效
                usbSettings.usbAutoUploadToCloud && !defaultGalleryId.isNullOrBlank() && galleryPro ->
                    CloudGallery(galleryId = defaultGalleryId, name = usbSettings.defaultGalleryName.orEmpty(), forwardingHint = null)

                // 2. 兜底：LAN 历史链路（SharedPreferences 旧值 / "未知"）
                else -> LanComputer(serverIp = rememberedServer?.takeIf { !it.isBlank() } ?: "未知")
            }
        }

        FileLogger.i("TransferActivity", "传输目的地: $transferDestination")

        // LAN 目的地时记住本次 Intent 传入的服务器 IP
        val lanIp = (transferDestination as? LanComputer)?.serverIp
        // The IP is written only when the final destination is LAN and the intent carried a usable
        // IP. A cloud choice or a remembered IP leaves the stored value unchanged.
        if (transferDestination is LanComputer && !serverIpExtra.isNullOrEmpty()) {
            sharedPrefs.edit { putString("server_ip", serverIpExtra) }
        }

        // 🔧 步骤2：获取 CameraService
        cameraService = CoroutineUtils.getCameraService()

        // 🔧 步骤3：初始化 USB 连接处理器
        val handler = UsbConnectionHandler(
            activity = this,
            cameraService = cameraService,
            lifecycleOwner = lifecycleScope
        )
        // Stored before the receiver is built so that the receiver's lambdas and later callbacks
        // all reach the same handler instance.
        usbConnectionHandler = handler
        // 注册 USB 设备广播接收器
        val receiver = UsbReceiver(
            { device -> handler.onDeviceAttached(device) },
            { device -> handler.onDeviceDetached(device) },
            { },
            { },
            { device -> handler.onPermissionGranted(device) },
            "USBConnectionHandler"
        )
        // Kept on the handler so that restoreUsbReceiver and onDestroy can find the same receiver
        // to re-register or unregister.
        handler.usbReceiver = receiver
        handler.activity?.let { receiver.register(it) }

        // 启动保活服务
        KeepAliveService.activeConnections.incrementAndGet()
        // The counter is raised before the service starts. onDestroy lowers it, clamped at zero,
        // so each created activity accounts for one connection.
        CommonUtils.startKeepAlive(this)
        lifecycleScope.launch {
            // Because this runs in lifecycleScope, the wait ends when the activity is destroyed.
            cameraService.awaitReady()
        }

        // 🔧 步骤4：检查本次 Intent 是否带有 USB 设备事件
        autoStartPending = intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED &&
                (intent?.hasExtra("device") != true)

        // 🔧 步骤5：初始化业务场景管理器
        photoImportManager = ServerConnectionCacheManager(this)

        // 🔧 步骤6：设置 UI
        setContent {
            // Runs after photoImportManager and the handler are set, so the composed screen can
            // use them. When the destination is cloud, lanIp is null and the screen receives "未知".
            DialogContentLambda(this@TransferActivity, transferDestination, lanIp ?: "未知", 3).invoke(currentComposer, 0)
        }

        // 🔧 步骤7：处理 USB Intent
        usbConnectionHandler.handleIntent(intent)

        // 🔧 步骤8：初始化后台作业
        backgroundJob = lifecycleScope.launch {
            // The handle is kept so onDestroy can cancel monitoring explicitly.
            usbConnectionHandler.monitorConnection()
        }
    }

    /**
     * Property initializers run at construction, so this is already null before onCreate assigns
     * it.
     */
    private var backgroundJob: Job? = null

    /** A camera connection state from the session (observeCameraConnection): a lost camera goes through the handler's disconnect step. */
    fun handleConnectionState(state: String) {
        FileLogger.i("TransferActivity", "相机连接状态: $state")
        // This can be called from outside the activity's own lifecycle, hence the isInitialized
        // guard. Only the "未连接" state triggers the disconnect step, posted through the handler.
        if (state == "未连接" && ::usbConnectionHandler.isInitialized) {
            usbConnectionHandler.post { usbConnectionHandler.notifyDisconnected() }
        }
    }

    override fun onResume() {
        super.onResume()
        EnhancedCrashHandler.instance?.updateLastActiveTime(this, "resumed")
        FileLogger.i("TransferActivity", "onResume 被调用")

        // 在 IO 线程刷新 USB 连接状态
        val handler = usbConnectionHandler
        // The refresh and the receiver restore are two separate launches on the handler's scope,
        // so the order in which they finish is not fixed.
        handler.scope.launch(Dispatchers.IO) { handler.refreshConnectionState() }

        // 🔧 重新注册 USB 广播接收器
        handler.scope.launch(Dispatchers.IO) { handler.restoreUsbReceiver() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // 已在使用中时，忽略切换到其他云端目的地的请求；空白 galleryId 视同没携带目的地
        val newDestCloud = if (intent.getStringExtra("TRANSFER_DEST") == "cloud") {
            intent.getStringExtra("CLOUD_GALLERY_ID")
                ?.takeIf { !it.isNullOrBlank() }
                ?.let {
                    CloudGallery(
                        galleryId = it,
                        name = intent.getStringExtra("CLOUD_GALLERY_NAME").orEmpty(),
                        forwardingHint = if (intent.hasExtra("CLOUD_FORWARDING")) {
                            intent.getBooleanExtra("CLOUD_FORWARDING", false)
                        } else {
                            null
                        }
                    )
                }
        } else {
            null
        }
        // A current LAN destination has no galleryId, so the comparison is null against the new id
        // and isSame is false. Example: holding LAN and receiving cloud "g1" shows the notice.
        val isSame = (transferDestination as? CloudGallery)?.galleryId == newDestCloud?.galleryId
        // The request only produces a warning and a toast. transferDestination is never replaced
        // here, and the intent still goes to the handler below.
        if (newDestCloud != null && transferDestination != null && !isSame) {
            FileLogger.w(
                "TransferActivity",
                "忽略目的地切换请求: $transferDestination -> $newDestCloud"
            )
            Toast.makeText(
                this,
                "传输页正在使用中，请先退出再切换上传目的地",
                Toast.LENGTH_LONG
            ).show()
        }
        // This mirrors the onCreate test: a USB attach action or a "device" extra clears
        // autoStartPending.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED ||
            intent.hasExtra("device")
        ) {
            autoStartPending = false
        }

        // 通知 USB 连接处理器处理新的 Intent
        usbConnectionHandler.handleIntent(intent)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Diagnostics only. Visibility here means the lifecycle is at least STARTED.
        DiagnosticsLog.event(
            "trim_memory",
            "level" to level,
            "visible" to lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            "camera" to if (::cameraService.isInitialized) cameraService.cameraState.value else "uninitialized"
        )
    }

    override fun onStart() {
        super.onStart()
        // Cleared on each start so that stoppedForMs in onDestroy measures only the most recent
        // stop.
        stoppedAtMillis = null
        FileLogger.i("TransferActivity", "生命周期: onStart (回到可见)")
    }

    override fun onStop() {
        super.onStop()
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so the stop duration
        // stays valid across screen-off.
        stoppedAtMillis = android.os.SystemClock.elapsedRealtime()
        FileLogger.i("TransferActivity", "生命周期: onStop (不可见), isFinishing=$isFinishing, isInMultiWindow=$isInMultiWindowMode")
    }

    override fun onDestroy() {
        // Example: stopped at 10,000 ms and destroyed at 25,000 ms gives 15,000. If the activity
        // never stopped after onStart, the value is null.
        val stoppedForMs = stoppedAtMillis?.let { android.os.SystemClock.elapsedRealtime() - it }
        DiagnosticsLog.event(
            "activity_destroy",
            "finishing" to isFinishing,
            "changingConfig" to isChangingConfigurations,
            "camera" to if (::cameraService.isInitialized) cameraService.cameraState.value else "uninitialized",
            "stoppedForMs" to stoppedForMs,
            "processorRunning" to ProcessorMonitor.running.get(),
            "fgsAlive" to KeepAliveService.running
        )
        // 记录本次进程总运行分钟数
        ProcessorMonitor.recordUptimeMinutes((android.os.SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 60000)

        // Diagnostics are captured before super.onDestroy. The uptime is process lifetime in ms
        // divided by 60000 with truncation, so 179,999 ms records 2 minutes.
        super.onDestroy()

        // 🔧 取消后台作业
        backgroundJob?.cancel()

        // 🔧 在应用级作用域保存元数据缓存
        val cacheManager = metadataCacheManager
        // The save is launched in the application scope because lifecycleScope is being cancelled.
        // If the application instance is missing, this throws.
        val app = MyApplication.instance ?: throw IllegalStateException("MyApplication 尚未初始化")
        app.applicationScope.launch {
            cacheManager.saveToDisk()
        }

        // The decrement is clamped, so a counter already at 0 stays at 0 instead of going
        // negative.
        KeepAliveService.activeConnections.updateAndGet { maxOf(0, it - 1) }

        // Activity 真正退出时才释放保活，避免旋转/系统重建期间服务被短暂停止。
        if (isFinishing) {
            CommonUtils.stopKeepAlive(this)
        } else {
            FileLogger.w(
                "TransferActivity",
                "onDestroy 非主动退出(isFinishing=false)，保留保活服务"
            )
        }

        // 释放 USB 连接处理器的作业并注销广播接收器
        val handler = usbConnectionHandler
        // Jobs are cancelled and the references cleared, so the handler keeps no running work or
        // pending device after the activity is gone.
        handler.reconnectJob?.cancel()
        handler.reconnectJob = null
        handler.watchdogJob?.cancel()
        handler.watchdogJob = null
        handler.pendingDevice = null
        // Unregistering happens only when both the receiver and the handler's activity are still
        // present.
        handler.usbReceiver?.let { receiver ->
            handler.activity?.let { receiver.unregister(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys written here are exactly the ones onCreate reads back. With no destination,
        // nothing is saved, and onCreate falls back to the intent-and-preferences chain.
        transferDestination?.let { destination ->
            when (destination) {
                is LanComputer -> {
                    outState.putString("transfer_dest_kind", "lan")
                    outState.putString("transfer_dest_value", destination.serverIp)
                }
                is CloudGallery -> {
                    outState.putString("transfer_dest_kind", "cloud")
                    outState.putString("transfer_dest_value", destination.galleryId)
                    outState.putString("transfer_dest_name", destination.name)
                    // A null hint writes no key, which is how the restore path tells null apart
                    // from false.
                    destination.forwardingHint?.let {
                        outState.putBoolean("transfer_dest_forwarding", it)
                    }
                }
            }
        }
    }

    fun launchCamera() {
        val photoImportManager = photoImportManager
        val context = photoImportManager.appContext
        val launcher = photoLauncher
        try {
            FileLogger.i("PhotoImportManager", "启动拍照")
            // The file name carries the current time in ms so each capture gets a fresh file in
            // the external cache directory.
            val photoFile = java.io.File(context.externalCacheDir, "temp_photo_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared as "<package>.fileprovider". If the
            // file's path is not covered by its configuration, getUriForFile throws, and the catch
            // below handles it.
            val photoUri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                photoFile
            )
            // The URI is stored on the manager before launch, because the TakePicture result
            // carries only a success flag.
            photoImportManager.prefs = photoUri
            launcher.launch(photoUri)
        } catch (e: Exception) {
            FileLogger.e("PhotoImportManager", "启动拍照失败", e)
            // Any failure while preparing or launching is logged and surfaced as a message rather
            // than crashing the activity.
            photoImportManager.postToUiThread("无法打开相机")
        }
    }

    companion object {
        // 记录处理器运行状态，返回处理器是否已停止
        @JvmStatic
        fun checkProcessorStalled(
            activity: TransferActivity,
            status: String,
            after: String
        ): Boolean {
            // "Stalled" is simply the inverse of the monitor's running flag. The check and the
            // caller-supplied labels are logged along with the activity's current lifecycle state,
            // and the flag is then returned.
            val running = ProcessorMonitor.running.get()
            val stalled = !running
            DiagnosticsLog.event(
                "processor_check",
                "after" to after,
                "status" to status,
                "lifecycle" to activity.lifecycle.currentState.name,
                "running" to running,
                "stalled" to stalled
            )
            return stalled
        }
    }
}
