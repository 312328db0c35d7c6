/*
 * Runs one of ten background jobs on the supplied target, chosen by taskId, as a coroutine body
 * that never suspends. create builds a fresh instance with the same target and id. invoke calls
 * create and then invokeSuspend with a Unit result. invokeSuspend does all of the work on the
 * calling thread, including a blocking sleep in the USB job. Most jobs return Unit; the USB job
 * returns a result object, and the camera job returns what unbindAll returns, or null when there
 * is no provider.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui.transfer

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.photo.util.EnhancedCrashHandler
import app.photo.util.FileOrderComparator
import app.photo.util.LogFileFilter
import com.example.paimalink.util.FileLogger
import java.io.File
import okio.buffer

/**
 * 后台协程任务：按 taskId 在对应的目标对象上执行不同的后台操作
 */
internal class BackgroundTask(val target: Any, completion: kotlin.coroutines.Continuation<kotlin.Any?>?, val taskId: Int) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlin.Any?, kotlin.coroutines.Continuation<kotlin.Unit>, kotlin.Any?> {

    /**
     * Casts target to the type expected for taskId, so a mismatched target fails here with
     * ClassCastException. Any id outside 0..8 becomes 9, which invokeSuspend's else branch
     * handles; the value argument is ignored.
     */
    override fun create(value: kotlin.Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        val cont = completion as kotlin.coroutines.Continuation<kotlin.Any?>
        return when (taskId) {
            6 -> BackgroundTask(target as app.camera.session.SonyCameraManager, cont, 6)
            5 -> BackgroundTask(target as app.mtp.importer.PhotoDuplicateChecker, cont, 5)
            4 -> BackgroundTask(target as usb.transport.UsbTransportLayer, cont, 4)
            3 -> BackgroundTask(target as kotlin.collections.ArrayDeque<*>, cont, 3)
            2 -> BackgroundTask(target as app.diskcache.DiskJournal, cont, 2)
            1 -> BackgroundTask(target as kotlin.jvm.functions.Function0<*>, cont, 1)
            7 -> BackgroundTask(target as app.regiondecoder.AndroidRegionDecoder, cont, 7)
            8 -> BackgroundTask(target as com.example.paimalink.MainActivity, cont, 8)
            0 -> BackgroundTask(target as app.download.DownloadState, cont, 0)
            else -> BackgroundTask(target as app.camera4.DeviceCameraSource, cont, 9)
        }
    }

    /**
     * Work runs on a new instance from create, not on this receiver; p1 is never read.
     */
    override fun invoke(p1: kotlin.Any?, p2: kotlin.coroutines.Continuation<kotlin.Unit>): kotlin.Any? {
        return (create(p1, p2) as BackgroundTask).invokeSuspend(kotlin.Result.success(kotlin.Unit))
    }

    /**
     * result is never read; every branch returns directly.
     */
    override fun invokeSuspend(result: kotlin.Result<kotlin.Any?>): kotlin.Any? {
        when (taskId) {
            6 -> { (target as app.camera.session.SonyCameraManager).escalateTransferFailure(); return kotlin.Unit }
            5 -> {
                val dupChecker = target as app.mtp.importer.PhotoDuplicateChecker
                val cm = dupChecker.photoCacheManager
                // The indexed flag limits the build to one run, and the index is cleared first so
                // entries left by an earlier partial build are dropped.
                if (dupChecker.indexed) {
                    FileLogger.d("PhotoDuplicateChecker", "索引已存在，跳过构建")
                } else {
                    FileLogger.i("PhotoDuplicateChecker", "开始构建照片去重索引...")
                    val idx = dupChecker.index
                    idx.clear()
                    var cnt = 0
                    // Keys are metadata file names without the suffix, e.g. "abc.meta.json" gives
                    // "abc"; other files are skipped, and a null listing yields no keys.
                    val keys = cm.directory.listFiles().orEmpty().map { it.name }
                        .filter { it.endsWith(".meta.json") }.map { it.removeSuffix(".meta.json") }
                    for (p in keys) {
                        val disposition = cm.getMetadata(p)
                        // Keys whose metadata comes back null are neither indexed nor counted.
                        if (disposition != null) {
                            dupChecker.addToIndex(p, disposition)
                            cnt++
                        }
                    }
                    // Set only after the loop completes, so an exception mid-build leaves indexed
                    // false and a later run rebuilds.
                    dupChecker.indexed = true
                    FileLogger.i("PhotoDuplicateChecker", "✓ 照片索引构建完成: $cnt 张照片")
                }
                return kotlin.Unit
            }
            4 -> {
                val engine = target as usb.transport.UsbTransportLayer
                val cache = engine.bulkRecovery
                    ?: app.photo.cache.BulkEndpointRecovery(engine.connection, engine.endpointIn, engine.endpointOut).also { engine.bulkRecovery = it }
                // The clock reading is treated as milliseconds, matching the 1000 ms budget check
                // below.
                val before = ((cache.clock).invoke() as Number).toLong()
                // Type 2 is the USB bulk transfer type; only a bulk IN endpoint is recovered, and
                // anything else is skipped.
                val inEndpoint = cache.endpointIn as UsbEndpoint?
                if (inEndpoint != null && inEndpoint.type == 2) {
                    val cin = cache.clearHalt(inEndpoint)
                    val outEndpoint = cache.endpointOut
                    // The OUT endpoint is cleared only if it is bulk; otherwise cout stays false.
                    val cout = if (outEndpoint != null && outEndpoint.type == 2) cache.clearHalt(outEndpoint) else false
                    try {
                        // Pauses before probing; an interrupt restores the thread's flag and
                        // carries on instead of aborting.
                        Thread.sleep(120L)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    // -1 means no probe read has succeeded yet.
                    var probe = -1
                    // 清除端点后短超时读取，丢弃失败事务残留的数据
                    for (attempt in 1 until 3) {
                        // bulkTransfer gives the byte count read or a negative value on failure or
                        // timeout; a thrown exception also becomes -1 through getOrDefault. The
                        // loop makes at most two reads of up to 64 bytes, each with a 200 ms
                        // timeout.
                        val probeResult = runCatching<Int> {
                            val conn = cache.connection
                            val buffer = ByteArray(64)
                            conn.bulkTransfer(inEndpoint, buffer, 64, 200)
                        }
                        probeResult.exceptionOrNull()?.let {
                            FileLogger.w("BulkEndpointRecovery", "bulk端点探针异常", it)
                        }
                        probe = probeResult.getOrDefault(-1)
                        FileLogger.i("BulkEndpointRecovery", "bulk端点探针: attempt=$attempt/2, result=$probe, clearedIn=$cin, clearedOut=$cout")
                        if (probe > 0) {
                            FileLogger.w("BulkEndpointRecovery", "探针丢弃失败事务残留 $probe 字节")
                        }
                        // Any non-negative result, including 0, ends the loop; only negative
                        // results get a second attempt.
                        if (probe >= 0) break
                    }
                    val mt = ((cache.clock).invoke() as Number).toLong() - before
                    if (mt > 1000L) {
                        FileLogger.w("BulkEndpointRecovery", "bulk端点恢复超出预算: elapsed=${mt}ms > budget=1000ms")
                    }
                    // Counts as recovered if the IN clear succeeded or any probe read succeeded,
                    // e.g. cin=false with probe=0 is recovered, while cin=false with probe=-1 is
                    // ineffective.
                    if (cin || probe >= 0) {
                        val success = usb.transport.RecoveredResult(mt, cin, probe, cout)
                        FileLogger.i("BulkEndpointRecovery", "bulk端点恢复成功: ${success.summary()}")
                        return success
                    }
                    FileLogger.w("BulkEndpointRecovery", "bulk端点恢复无效(CLEAR_FEATURE 未成功且探针无数据): clearedIn=$cin, clearedOut=$cout, lastProbe=$probe")
                    return usb.transport.IneffectiveResult(mt, cin, probe, cout)
                } else {
                    val mt = ((cache.clock).invoke() as Number).toLong() - before
                    // Elapsed time is still measured when the job is skipped.
                    return usb.transport.SkippedResult("in_endpoint_not_bulk", mt)
                }
            }
            // Throws NoSuchElementException if the deque is empty.
            3 -> { (target as kotlin.collections.ArrayDeque<*>).removeFirst(); return kotlin.Unit }
            2 -> {
                val journal = target as app.diskcache.DiskJournal
                // Holds the journal's monitor so that trimming and rewriting do not interleave
                // with other code synchronized on it; nothing runs if the journal is uninitialized
                // or closed.
                synchronized(journal) {
                    if (journal.initialized && !journal.closed) {
                        // A failed trim sets a flag and does not stop the rewrite check.
                        try { journal.trimToSize() } catch (e: java.io.IOException) { journal.mostRecentTrimFailed = true }
                        try {
                            // The journal is rewritten only once operationsSinceRewrite reaches
                            // 2000.
                            if (journal.operationsSinceRewrite >= 2000) journal.writeJournal()
                        } catch (e: java.io.IOException) {
                            journal.mostRecentRebuildFailed = true
                            // After a failed rewrite, the writer is swapped for a discarding sink,
                            // so later journal writes succeed silently instead of throwing.
                            journal.journalWriter = okio.blackholeSink().buffer()
                        }
                    }
                }
                return kotlin.Unit
            }
            // Any Exception from the function is logged and not rethrown; Errors still propagate.
            1 -> { try { (target as kotlin.jvm.functions.Function0<*>).invoke() } catch (e: Exception) { FileLogger.e("EnhancedCrashHandler", "FTP 容纳后重启失败", e) }; return kotlin.Unit }
            7 -> {
                val resource = target as app.regiondecoder.AndroidRegionDecoder
                // 关闭资源：运行时异常继续抛出，其余异常忽略
                try {
                    // RuntimeExceptions from close propagate; checked exceptions are swallowed.
                    resource.close()
                } catch (e: RuntimeException) {
                    throw e
                } catch (ignored: Exception) {
                }
                return kotlin.Unit
            }
            8 -> {
                val main = target as com.example.paimalink.MainActivity
                try {
                    val handler = EnhancedCrashHandler.exceptionPattern
                    // Falls back to the internal files directory when getExternalFilesDir returns
                    // null.
                    val logDir = File(main.getExternalFilesDir(null) ?: main.filesDir, "crash_logs")
                    if (!logDir.exists()) logDir.mkdirs()
                    // A null listing counts as empty. Only the count is logged; the files are
                    // neither read nor deleted.
                    val files = if (logDir.exists()) logDir.listFiles(LogFileFilter(2))?.asList()?.sortedWith(FileOrderComparator(0)) ?: emptyList() else emptyList()
                    if (files.isNotEmpty()) {
                        FileLogger.w(main.logTag, "检测到 ${files.size} 个崩溃日志文件")
                    }
                } catch (e: Exception) { FileLogger.e(main.logTag, "检查崩溃日志失败: " + e.message, e) }
                return kotlin.Unit
            }
            // Only logs the target's current progress.
            0 -> { FileLogger.i("UpdateDialog", "🖼️ [Dialog] 渲染下载进度: ${(target as app.download.Downloading).progress}%"); return kotlin.Unit }
            else -> {
                val camera = target as app.camera4.DeviceCameraSource
                // Returns null, doing nothing, when cameraProvider is null.
                return camera.cameraProvider?.unbindAll()
            }
        }
    }
}
