/*
 * Runs a single-user FTP server on a fixed port whose uploads land in an app-private directory and
 * are reported by file name through a state flow. startServer waits for any background stop, then
 * builds and starts the server under a mutex. stopServer drops the instance reference and status
 * at once and stops the old server in a background job. Fatal errors reported through the crash
 * handler trigger a debounced restartServer, which chains stopServer and a background startServer.
 */
package com.example.paimalink.ftp

import android.content.Context
import com.example.paimalink.util.FileLogger
import app.photo.util.DiagnosticUtil
import app.photo.util.EnhancedCrashHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import app.transfer3.PhotoCacheManager

/**
 * 内置FTP服务器管理器
 * 基于Apache FtpServer实现
 */
class FtpServerManager(
    private val context: Context,
    private val photoCacheManager: PhotoCacheManager,
) {
    /**
     * Port and credentials are fixed, so every client logs in as the same single user.
     */
    companion object {
        private const val TAG = "FtpServerManager"
        const val FTP_PORT = 16888
        const val FTP_USERNAME = "pmp"
        const val FTP_PASSWORD = "pmp"
        // FTP 主动重启的冷却窗口（毫秒）
        private const val RESTART_DEBOUNCE_MS = 10_000L

        /** 接收照片批量节流窗口（毫秒），用于 [receivedPhotosBatched]。 */
        const val RECEIVED_PHOTOS_BATCH_WINDOW_MS = 50L
    }

    /**
     * stopServer sets this to null before the old server finishes stopping, and
     * startServerBlocking compares it after start() to detect that it was stopped mid-start.
     */
    @Volatile
    private var ftpServer: FtpServer? = null

    // 异步停止任务句柄：用于 [startServer] 冷启动前等待上一轮释放完成
    @Volatile
    private var pendingStopJob: kotlinx.coroutines.Job? = null

    /**
     * Only the most recent stop job is awaited, because stopServer overwrites the handle; with no
     * job the safe call skips the join.
     */
    private suspend fun awaitPendingStop() {
        pendingStopJob?.join()
    }

    // 异常触发的重启冷却：锁 + 上次时间，避免重复重启相互打架
    private val restartLock = Any()
    /**
     * Holds the uptime of the last restart request; getAndSet records every call, even skipped
     * ones, so calls that keep arriving less than 10 s apart are all skipped.
     */
    private val lastCrashAtUptime = java.util.concurrent.atomic.AtomicLong(0L)

    // 生命周期协程作用域
    private val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 启动串行化互斥锁
    private val startMutex = Mutex()

    // FTP服务状态 (ReadOnly 暴露，避免外部误改)
    private val _ftpStatus = MutableStateFlow<FtpStatus>(FtpStatus.Stopped)
    /**
     * Moves through Stopped, Running(ip, port, credentials) and Error(message) as start and stop
     * succeed or fail.
     */
    val ftpStatus: StateFlow<FtpStatus> = _ftpStatus.asStateFlow()

    // 新接收的照片文件名列表
    private val _receivedPhotos = MutableStateFlow<Set<String>>(emptySet())
    val receivedPhotos: StateFlow<Set<String>> = _receivedPhotos.asStateFlow()

    var skipCorruptedPhotos: Boolean = true

    /**
     * 原子添加文件名到 [_receivedPhotos]。
     * 通过 CAS 循环处理并发写入：FTP 服务器回调可能在其他线程触发，
     * `value = value + file` 是 read-modify-write，并发下会丢失更新。
     */
    private fun emitReceivedPhoto(file: String) {
        // The update lambda is retried until compare-and-set succeeds; being a Set, a repeated
        // file name adds nothing.
        _receivedPhotos.update { it + file }
    }

    /**
     * 启动FTP服务器。
     * 先等待上一轮后台停止任务完成，再在 IO dispatcher 上通过 [startMutex] 串行执行启动：
     * 多调用并发时后到者会等待锁，前一次启动完成后再执行自己的流程。
     */
    suspend fun startServer(): Boolean {
        // 等待上一轮 stopServer 后台任务释放完成，避免端口占用与 stop/start 竞争
        awaitPendingStop()
        // 使用互斥锁确保启动串行执行，防止并发调用导致端口占用
        return withContext(Dispatchers.IO) {
            // The pending stop is joined before taking the lock, so several callers may wait on
            // it, then run one at a time.
            startMutex.withLock { startServerBlocking() }
        }
    }

    /**
     * 启动服务器的核心逻辑，不负责并发控制。
     * 调用方必须已持有 [startMutex]。
     */
    private fun startServerBlocking(): Boolean {
        // Any exception during setup or start sets Error and returns false; the already-running
        // case returns false without touching status.
        return try {
            // 防止重复启动（isStopped 是实时状态）
            val current = ftpServer
            // An instance left in the field that has already stopped counts as not running and is
            // replaced.
            if (current != null && !current.isStopped) {
                FileLogger.w(TAG, "FTP服务器已在运行")
                return false
            }

            FileLogger.i(TAG, "正在启动FTP服务器...")

            // 获取局域网IP
            val localIp = DiagnosticUtil.getLocalIpAddress(context)

            // 创建上传目录
            val uploadDir = File(context.filesDir, "ftp_upload")
            if (!uploadDir.exists()) {
                uploadDir.mkdirs()
            }

            // 配置FTP服务器
            val serverFactory = FtpServerFactory()

            // 设置监听器
            val listenerFactory = ListenerFactory().apply {
                port = FTP_PORT
            }
            serverFactory.addListener("default", listenerFactory.createListener())

            // 添加用户
            val user = BaseUser().apply {
                name = FTP_USERNAME
                password = FTP_PASSWORD
                homeDirectory = uploadDir.absolutePath
                // The user gets only WritePermission.
                authorities = listOf(WritePermission())
            }
            serverFactory.userManager.save(user)

            // 设置文件系统
            val fileSystemFactory = CustomFileSystemFactory(uploadDir, photoCacheManager) { filename ->
                FileLogger.i(TAG, "FTP收到新照片: $filename")
                // Called from the file system when a photo arrives, possibly on a server thread,
                // which is why the emit is atomic.
                emitReceivedPhoto(filename)
            }
            serverFactory.fileSystem = fileSystemFactory

            // 创建服务器（优先使用通过 [serverProvider] 注入的自定义实现，便于测试）
            val server = (serverProvider ?: { serverFactory.createServer() }).invoke()
            // Stored before start() so a concurrent stopServer can see and clear it while start()
            // is still running.
            ftpServer = server

            // 注册致命错误后自动重启回调
            EnhancedCrashHandler.onCrash = {
                restartServer()
            }

            // If start() throws, ftpServer still holds this instance, but isStopped lets the next
            // start replace it.
            server.start()

            // 并发竞态检查：若启动期间被 stopServer() 抢占，
            // 则丢弃此次成功结果，避免盖写 Stopped 状态
            if (ftpServer != server) {
                FileLogger.i(TAG, "FTP服务器启动期间已被停止，放弃写入 Running 状态")
            } else {
                _ftpStatus.value = FtpStatus.Running(
                    ip = localIp,
                    port = FTP_PORT,
                    username = FTP_USERNAME,
                    password = FTP_PASSWORD
                )

                FileLogger.i(TAG, "FTP服务器启动成功: $localIp:$FTP_PORT")
            }

            // True is returned even when the Running status was discarded because of a concurrent
            // stop.
            true
        } catch (e: Exception) {
            FileLogger.e(TAG, "FTP服务器启动失败", e)
            // A null exception message falls back to a fixed text.
            _ftpStatus.value = FtpStatus.Error(e.message ?: "未知错误")
            false
        }
    }

    /**
     * 停止FTP服务器
     *
     * - 立即清空 [ftpServer] 引用，使其他线程不再看到旧实例。
     * - `server.stop()` 在 [lifecycleScope] 上异步执行，避免阻塞调用线程。
     * - [pendingStopJob] 保存异步停止任务句柄，供 [startServer] 冷启动前 join，
     *   确保端口完全释放。
     */
    fun stopServer() {
        // 先摘除崩溃重启回调
        EnhancedCrashHandler.onCrash = null

        // Clearing the reference and publishing Stopped before the actual stop makes isRunning
        // false immediately.
        val serverToStop = ftpServer
        ftpServer = null
        _ftpStatus.value = FtpStatus.Stopped

        // When nothing runs, no job is launched and pendingStopJob keeps its previous, already
        // finished value.
        if (serverToStop != null && !serverToStop.isStopped) {
            FileLogger.i(TAG, "正在停止FTP服务器（后台执行，不阻塞调用线程）...")
            // 在 lifecycleScope 上后台执行 stop，避免阻塞调用线程
            pendingStopJob = lifecycleScope.launch {
                // Failures are only logged; the SupervisorJob keeps one failed stop from
                // cancelling later jobs in lifecycleScope.
                try {
                    if (!serverToStop.isStopped) {
                        serverToStop.stop()
                    }
                    FileLogger.i(TAG, "FTP服务器已停止")
                } catch (e: Exception) {
                    FileLogger.e(TAG, "停止FTP服务器失败", e)
                }
            }
        } else {
            FileLogger.i(TAG, "FTP服务器未在运行，无需停止")
        }
    }

    /**
     * FTP 致命错误容纳后的主动重启。
     *
     * - 通过 [stopServer] 主动关停 + [startServer] 重新拉起。
     * - 10 秒去抖：距上次重启请求过近时跳过本次。
     * - 重新启动在 [lifecycleScope] 上执行，不阻塞调用线程。
     */
    fun restartServer() {
        // Uptime is used for the debounce; it does not advance during deep sleep.
        val nowMs = android.os.SystemClock.uptimeMillis()
        val lastMs = lastCrashAtUptime.getAndSet(nowMs)
        // Example: last request at 5000 ms, now 12000 ms, gap 7000 < 10000, so the call is skipped
        // and 12000 becomes the new reference.
        if (nowMs - lastMs < RESTART_DEBOUNCE_MS) {
            FileLogger.w(TAG, "FTP 重启过于频繁(去抖 ${RESTART_DEBOUNCE_MS}ms)，跳过本次")
            return
        }
        synchronized(restartLock) {
            // A null reference means stopServer already ran, so a deliberately stopped server is
            // not brought back.
            if (ftpServer == null) {
                FileLogger.i(TAG, "FTP 已停止，跳过容纳后重启")
                return
            }
            FileLogger.w(TAG, "FTP 致命错误已被容纳，正在重启 FTP 服务器...")
            // stopServer clears the crash callback; startServerBlocking registers it again on the
            // new start.
            stopServer()
            lifecycleScope.launch {
                // startServer joins the stop job just created by stopServer, so the new listener
                // binds only after the old server has stopped.
                startServer()
            }
        }
    }

    /**
     * 清除已接收照片列表
     */
    fun clearReceivedPhotos() {
        _receivedPhotos.value = emptySet()
    }

    /** 测试用：可注入模拟 server 工厂，避免真正启动 Apache FTP 服务 */
    internal var serverProvider: (() -> FtpServer)? = null

    /** 测试用：直接往 [_receivedPhotos] 写入文件名，模拟 FTP 回调 */
    internal fun emitReceivedPhotoForTest(filename: String) = emitReceivedPhoto(filename)

    fun isRunning(): Boolean {
        val server = ftpServer
        // Running requires an instance that is present and not stopped.
        return server != null && !server.isStopped
    }

    /**
     * 批量节流版的接收照片流：跳过空集合，并以 [RECEIVED_PHOTOS_BATCH_WINDOW_MS]ms 为窗口推送 Set<String>。
     */
    fun receivedPhotosBatched(): Flow<Set<String>> =
        receivedPhotos
            .filter { it.isNotEmpty() }
            .sample(RECEIVED_PHOTOS_BATCH_WINDOW_MS)
}
