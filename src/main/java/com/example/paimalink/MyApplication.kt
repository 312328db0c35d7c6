/*
 * Process-level setup and shared state. onCreate publishes the instance, installs a file-backed
 * early crash recorder that wraps the previous default handler, initialises FileLogger and the
 * network context, and then lets EnhancedCrashHandler take over as default handler, disabling the
 * early recorder and starting its heartbeat, ANR thread, report upload and log cleanup.
 * applicationScope (SupervisorJob on IO) runs one-off background work, so one failing job does not
 * cancel the others. The class also exposes flows for start-up clean-up and photo cache state and
 * a lazily built AppContainer.
 */
package com.example.paimalink

import app.network.NetworkHolder
import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import com.example.paimalink.util.FileLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.nortedor.FtpPhotoReceiveCoroutine
import app.photo.util.EarlyCrashRecorder
import app.photo.util.EnhancedCrashHandler
import app.transfer3.PhotoCacheManager
import app.transfer3.PhotoCacheState

class MyApplication : Application() {

    companion object {
        /**
         * Volatile so threads other than the one running onCreate see the assigned instance.
         */
        @Volatile
        var instance: MyApplication? = null

        /**
         * 提供可枚举的照片缓存文件列表（来自 filesDir/photo_cache）。
         */
        fun listPhotoCacheFiles(app: MyApplication): List<File> {
            // listFiles returns null when photo_cache is missing, and orEmpty turns that into an
            // empty list. "a.JPG" is kept because the extension test ignores case, but
            // "a.META.JSON" is dropped because the suffix tests are case-sensitive, and "a.png" is
            // dropped.
            return File(app.filesDir, "photo_cache")
                .listFiles()
                ?.filter {
                    it.isFile && (
                            it.extension.equals("jpg", ignoreCase = true) ||
                                    it.name.endsWith(".meta.json") ||
                                    it.name.endsWith(".thumb.webp") ||
                                    it.name.endsWith(".tmp")
                            )
                }
                .orEmpty()
        }
    }

    // Application 级全局协程作用域，用于后台一次性任务（如迁移）
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Any()

    // Start-up clean-up (ServiceProvider kind 19); finishStartupCleanup acknowledges its result.
    val startupCleanupLock = Any()
    /**
     * Stays null until the start-up clean-up publishes a result.
     */
    val startupCleanupState = MutableStateFlow<core.LoadBlock?>(null)

    /**
     * Mutable only inside this class; callers read the read-only view below.
     */
    private val _photoCacheState = MutableStateFlow<PhotoCacheState>(PhotoCacheState.Idle)
    val photoCacheState = _photoCacheState.asStateFlow()

    /**
     * Built on first access, not in onCreate.
     */
    val appContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // 安装早期崩溃记录器
        synchronized(EarlyCrashRecorder) {
            // The null check under the lock installs the recorder once; it keeps the previous
            // default handler it replaces.
            if (EarlyCrashRecorder.installed == null) {
                val recorder = EarlyCrashRecorder(
                    File(filesDir, "crash_logs"),
                    Thread.getDefaultUncaughtExceptionHandler()
                )
                Thread.setDefaultUncaughtExceptionHandler(recorder)
                EarlyCrashRecorder.installed = recorder
            }
        }
        
        // 初始化 FileLogger（全局文件日志实用类）
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The default level is chosen from whether the build is debuggable.
        FileLogger.initialize(this, FileLogger.defaultLevelFor(isDebuggable))
        applicationScope.launch {
            // Runs on applicationScope's IO dispatcher, off the main thread.
            FtpPhotoReceiveCoroutine().logSigningStatus(this@MyApplication, isDebuggable)
        }
        NetworkHolder.appContext = applicationContext
        
        // 安装增强版崩溃捕获（包含ANR监控）
        if (EnhancedCrashHandler.instance == null) {
            // Double-checked on the class object so only one handler is ever built and installed.
            synchronized(EnhancedCrashHandler::class.java) {
                if (EnhancedCrashHandler.instance == null) {
                    val crashHandler = EnhancedCrashHandler(applicationContext)
                    EnhancedCrashHandler.instance = crashHandler
                    // This replaces the early recorder as default handler, and the next line marks
                    // the recorder disabled.
                    Thread.setDefaultUncaughtExceptionHandler(crashHandler)
                    // 早期崩溃记录器已被接管
                    EarlyCrashRecorder.installed?.disabled = true
                    crashHandler.restoreState()
                    crashHandler.scope.launch { crashHandler.uploadPendingReports() }
                    crashHandler.registerHooks()
                    // The heartbeat baseline uses uptimeMillis, the same clock source the handler
                    // is given for its first posted heartbeat.
                    crashHandler.heartbeatTracker.resetBaseline(SystemClock.uptimeMillis())
                    crashHandler.mainHandler.post { crashHandler.postHeartbeat() }
                    val thread = Thread { crashHandler.monitorAnr() }
                    thread.name = "ANR-Monitor"
                    // Daemon so the monitor thread never keeps the process alive on its own.
                    thread.isDaemon = true
                    thread.start()
                    crashHandler.scope.launch { crashHandler.cleanupOldLogs() }
                    FileLogger.i("EnhancedCrashHandler", "增强版崩溃捕获系统已初始化, ANR监控: true")
                }
            }
        }
        
        // Catches anything thrown while building the manager or by the migrateCacheKeys call
        // itself, so a migration failure is logged and start-up continues.
        try {
            // 启动时执行缓存键迁移
            val pcm = PhotoCacheManager(this)
            pcm.migrateCacheKeys(applicationScope)
        } catch (t: Throwable) {
            FileLogger.e("MyApplication", "启动缓存键迁移失败", t)
        }
        
        FileLogger.i("MyApplication", "应用初始化完成")
    }


}
