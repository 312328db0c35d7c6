/*
 * Polls a Sony camera's capture buffer over a USB session and reads each waiting object. JPEGs
 * become cached grid items and upload-queue entries, and RAW objects are read only to drain them.
 * pendingPhotoFlow drives the loop: waitForPhoto polls until HAS_PHOTO, fetchBufferObjectInfo
 * probes the object, handleRawPhoto decides whether to drain, skip or stop, and fetchFullPhotoData
 * downloads the bytes and then sleeps for a cooldown scaled by backoffState. photoCount,
 * consecutiveErrors, rawFailCount, lastFetchTime and the backoff multiplier live on the instance,
 * so they carry over from one flow run to the next. paused is changed under mutex but read without
 * it, and it stops a flow from starting or continuing.
 */
package app.camera3

import android.content.Context
import android.widget.Toast
import app.camera.CameraInfo
import app.camera.PhotoInfo
import app.camera.UsbCameraSession
import app.camera.sony.BufferStatus
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.cacheKey
import app.camera.cache.PhotoKeyUtils
import app.camera.cache.CanonOriginalSource
import app.camera.session.SonyCameraManager
import app.transfer3.PhotoCacheManager
import app.photo.util.PhotoUtils
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

/**
 * 索尼拍照检测服务
 * 职责：
 * - 轮询缓冲区检测新照片
 * - 照片数据获取
 * - 上传队列分发
 * - 轻量级诊断（探针）
 */
class SonyPhotoFetchService(
    val appContext: Context,
    private val photoCacheManager: PhotoCacheManager
) {
    /**
     * Static helpers that act on a passed-in service instance, plus shared task-building and
     * memory checks used by the instance methods.
     */
    companion object {
        private const val TAG = "SonyPhotoFetchService"

        /** RAW连续失败与连续RAW处理的上限（达到此值停止） */
        private const val USB_ERROR_THRESHOLD = 3

        @JvmStatic
        var delayOverride: Long = 0L

        @JvmStatic
        var memoryOverride: Long = 0L

        /** 最近一次缓冲区补读（RAW 重放）的时间 */
        @JvmStatic
        var lastBufferReplayAt: Long = 0L

        /**
         * 构建下载任务
         */
        @JvmStatic
        fun buildTask(photoInfo: PhotoInfo, taskId: Long): GridPhotoItem {
            // One timestamp is used as downloadTime, so the grid item and the cache metadata
            // written later in pendingPhotoFlow agree on it.
            val now = System.currentTimeMillis()
            // Every task gets the same fixed objectHandle constant, so fetchFullPhotoData and
            // handleRawPhoto always download from that handle, whatever the filename.
            // cameraSessionId carries taskId, which pendingPhotoFlow passes as the running
            // photoCount before it is incremented.
            return GridPhotoItem(
                objectHandle = 4294950913L,
                filename = photoInfo.filename,
                storageId = 0,
                captureDate = photoInfo.captureDate,
                downloadTime = now,
                cameraSessionId = taskId,
                sizeBytes = photoInfo.size,
                sourceGeneration = 0L
            )
        }

        /**
         * 投递下载结果：成功时记录拍摄信息
         */
        @JvmStatic
        fun deliverResult(
            service: SonyPhotoFetchService,
            item: CameraInfo?,
            result: Int
        ) {
            // Only result 1 with a non-null item records capture support; any other result or a
            // null item does nothing.
            if (result == 1 && item != null) {
                PhotoUtils.recordPhotoCaptureSupport(service.appContext, item)
            }
        }

        /**
         * 可用堆内存（MB）
         */
        @JvmStatic
        val availableHeapMb: Long
            get() {
                // Available heap is maxMemory minus the heap currently in use. For example, max
                // 512 MB, total 200 MB and free 50 MB gives 150 MB used and 362 MB available. The
                // integer division truncates to whole megabytes.
                val runtime = Runtime.getRuntime()
                val used = runtime.totalMemory() - runtime.freeMemory()
                val available = runtime.maxMemory() - used
                return available / (1024 * 1024)
            }

        /**
         * 获取照片计数
         */
        @JvmStatic
        fun getPhotoCount(service: SonyPhotoFetchService): Int {
            return service.photoCount
        }

        /**
         * 获取连续下载失败计数
         */
        @JvmStatic
        fun getConsecutiveErrors(service: SonyPhotoFetchService): Int {
            return service.consecutiveErrors
        }

        /**
         * 获取缓冲区信息实例
         */
        @JvmStatic
        fun getBufferInfo(service: SonyPhotoFetchService): SonyBufferReplay {
            return service.bufferInfo
        }

        /**
         * 检查内存是否充足
         *
         * @param thumbnailSize 预计分配大小（字节）
         * @return 是否有足够内存
         */
        private fun hasEnoughMemory(thumbnailSize: Long): Boolean {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val availableMemory = maxMemory - (totalMemory - freeMemory)

            // Both sides are truncated to whole megabytes before comparing, so a fraction of a
            // megabyte is ignored on each side.
            val availableMB = availableMemory / (1024 * 1024)
            // 需要：预计分配大小 + 10MB缓冲
            val requiredMB = thumbnailSize / (1024 * 1024) + 10

            // Worked case: a 25,000,000-byte RAW is 23 MB after truncation, plus 10 gives 33 MB
            // required. With 30 MB available this returns false and logs the warning.
            val hasEnough = availableMB >= requiredMB
            if (!hasEnough) {
                FileLogger.w(
                    TAG,
                    "⚠️ 内存不足跳过RAW: 需要" + requiredMB + "MB, 可用" + availableMB + "MB"
                )
            }

            return hasEnough
        }
    }

    // ===== 状态字段 =====

    /** 照片计数 */
    private var photoCount = 0

    /** 连续下载失败计数 */
    private var consecutiveErrors = 0

    /** RAW下载连续失败计数（防死循环） */
    private var rawFailCount = 0

    private var retryCount = 0

    /** 自适应冷却状态（倍率与连续成功次数） */
    internal val backoffState = BackoffState().apply { multiplier = 1.0 }

    /** 缓冲区信息（延迟创建） */
    internal val bufferInfo: SonyBufferReplay by lazy { SonyBufferReplay(File(appContext.cacheDir, "sony_buffer")) }

    /** 服务暂停标记 */
    @Volatile
    private var paused = false

    /** 暂停原因（usb_disconnected = USB断开） */
    @Volatile
    private var pauseReason: String? = null

    /** 上次诊断时间（用于限流） */
    private var lastDiagnosisTime = 0L

    /** 上次获取照片时间 */
    private var lastFetchTime: Long = 0L

    /** 暂停次数计数 */
    private var pauseCount = 0

    /** 服务互斥锁（保证状态操作线程安全） */
    private val mutex = Mutex()

    // ===== 服务状态 =====

    /**
     * 服务暂停
     */
    suspend fun pauseService(reason: String?) {
        // pendingPhotoFlow reads the volatile paused flag without this lock, so the lock only
        // orders pause and resume against each other.
        mutex.withLock {
            // A repeated pause while already paused is ignored: the first reason is kept and
            // pauseCount is not incremented. The return leaves pauseService from inside the inline
            // withLock block, and the lock is released.
            if (paused) return
            pauseReason = reason
            paused = true
            pauseCount++
            FileLogger.i(TAG, "⏸️ [Sony/Buffer] 缓冲区服务已暂停 (原因: " + reason + ", 次数: " + pauseCount + ")")
        }
    }

    /**
     * 服务恢复 - 重置暂停标志
     */
    suspend fun resumeService() {
        mutex.withLock {
            // Resuming an unpaused service is a no-op.
            if (!paused) return
            // 只在USB断开状态下才重置
            if ("usb_disconnected" == pauseReason) {
                // The pause is cleared only when the reason is exactly "usb_disconnected". Any
                // other reason, including null, leaves the service paused and this call returns
                // silently.
                paused = false
                pauseReason = null
                FileLogger.i(TAG, "🔄 [Sony/Buffer] 服务状态已重置（清除USB断开状态）")
            }
        }
    }

    // ===== 业务方法 =====

    /**
     * 诊断：轻量级快速探针 - 只检查ShootingFileInfo计数器
     */
    suspend fun diagnoseLightweight(manager: SonyCameraManager): BufferStatus {
        FileLogger.d(TAG, "执行轻量级诊断（只检查ShootingFileInfo）...")
        // Makes a single pollBuffer call. Cancellation is rethrown so coroutine cancellation still
        // propagates, and any other exception is reported as ERROR rather than thrown.
        return try {
            val status = manager.pollBuffer()
            FileLogger.d(TAG, "轻量级诊断：缓冲区状态=" + status)
            status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "轻量级诊断异常: " + e.message)
            BufferStatus.ERROR
        }
    }

    /**
     * 轮询检测缓冲区是否有照片
     *
     * @param initialCount 已获取的照片数量
     */
    suspend fun waitForPhoto(
        manager: SonyCameraManager,
        initialCount: Int,
        isBurstMode: Boolean
    ): BufferStatus {
        // The wait budget depends on progress. No photo yet gives 10 s, burst mode after at least
        // one photo gives 30 s, and single shots after at least one photo give 2 s.
        val maxWaitTime: Long = if (initialCount == 0) {
            10000L
        } else if (isBurstMode) {
            30000L
        } else {
            2000L
        }
        // The interval is 1000 ms except in burst mode after the first photo, where it is 1500 ms.
        var checkInterval: Long = if (initialCount == 0 || !isBurstMode) 1000L else 1500L

        FileLogger.i(TAG, "轮询检查缓冲区状态... maxWaitTime=" + maxWaitTime + "ms, isBurstMode=" + isBurstMode)

        // totalElapsed adds up only the requested sleeps, not the time spent inside pollBuffer, so
        // the real wall time can exceed maxWaitTime.
        var totalElapsed = 0L
        // This local counter shadows the instance's consecutiveErrors field; it counts poll errors
        // only within this call.
        var consecutiveErrors = 0

        while (totalElapsed < maxWaitTime) {
            val status = manager.pollBuffer()
            when (status) {
                BufferStatus.HAS_PHOTO -> {
                    FileLogger.i(TAG, "✓ 缓冲区有照片，等待时间: " + totalElapsed + "ms")
                    return BufferStatus.HAS_PHOTO
                }
                BufferStatus.NO_PHOTO -> {
                    // The replay head in bufferInfo is cleared on the IO dispatcher each time the
                    // camera reports an empty buffer.
                    withContext(Dispatchers.IO) {
                        bufferInfo.clearHead()
                    }
                    // When nothing has been fetched yet and the very first poll says NO_PHOTO, the
                    // call returns at once. The 10 s budget is therefore used only when earlier
                    // polls returned ERROR or TIMEOUT.
                    if (initialCount == 0 && totalElapsed == 0L) {
                        return status
                    }
                    // Logs only at multiples of 3000 ms, so with 1000 ms steps it logs on every
                    // third poll.
                    if (totalElapsed % 3000 == 0L || totalElapsed == 0L) {
                        FileLogger.i(TAG, "缓冲区暂无照片... (" + totalElapsed + "ms/" + maxWaitTime + "ms)")
                    }
                    // 无照片：重置错误计数，恢复固定间隔
                    consecutiveErrors = 0
                    // Resets to 1000 ms even in burst mode, so the 1500 ms burst interval lasts
                    // only until the first NO_PHOTO.
                    checkInterval = 1000L
                }
                BufferStatus.ERROR -> {
                    // The error delay is the current interval times 2^min(errors, 3), capped at
                    // 8000 ms. Because checkInterval takes that value, the growth compounds.
                    // Starting from 1000 ms, the first error waits 2000 ms and the second waits
                    // min(2000×4, 8000) = 8000 ms.
                    consecutiveErrors++
                    // 错误后延迟递增
                    val errorDelay =
                        (checkInterval * (1 shl min(consecutiveErrors, 3))).coerceAtMost(8000L)
                    FileLogger.w(TAG,
                        "⚠️ 缓冲区检查出错 (" + totalElapsed + "ms/" + maxWaitTime
                            + "ms)，连续错误: " + consecutiveErrors + "，下次间隔: " + errorDelay + "ms"
                    )
                    delay(errorDelay)
                    totalElapsed += errorDelay
                    checkInterval = errorDelay
                    // Skips both the diagnosis block and the normal delay below, because the error
                    // delay has already been slept and counted.
                    continue
                }
                // TIMEOUT changes neither the error count nor the interval; it falls through to
                // the normal delay and polls again.
                BufferStatus.TIMEOUT -> {
                    FileLogger.w(TAG, "⚠️ 缓冲区检查超时 (" + totalElapsed + "ms/" + maxWaitTime + "ms)，继续轮询...")
                }
                BufferStatus.TRANSPORT_ERROR -> {
                    // 事务失步：立即结束轮询
                    FileLogger.e(TAG, "❌ 缓冲区检查事务失步，立即结束轮询并等待重连")
                    return BufferStatus.TRANSPORT_ERROR
                }
                BufferStatus.UNSUPPORTED -> {
                    // 本会话相机不支持0x9209：结束轮询
                    FileLogger.w(TAG, "本会话相机不支持0x9209（能力拒绝），结束缓冲区轮询")
                    return BufferStatus.UNSUPPORTED
                }
                else -> return status
            }

            // 长时间无照片时执行轻量级诊断（限流）
            if (totalElapsed >= 3000L && initialCount <= 0 && status == BufferStatus.NO_PHOTO) {
                // Diagnosis is considered only while waiting for the first photo, after at least
                // 3000 ms counted, and only when this poll returned NO_PHOTO.
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis < 3000L) {
                    FileLogger.d(TAG, "初始阶段保护：跳过诊断（连接后" + currentTimeMillis + "ms）")
                } else if (currentTimeMillis - lastFetchTime < 10000L) {
                    // lastFetchTime is set by fetchFullPhotoData after each successful download.
                    // Diagnosis is skipped within 10 s of that, and its initial value of 0 lets
                    // the first check through.
                    FileLogger.d(TAG, "照片检查间隔未满10秒，跳过激进诊断")
                } else {
                    val diagnosisTime = System.currentTimeMillis()
                    // Limits diagnosis to once per 5000 ms. lastDiagnosisTime is updated only when
                    // the diagnosis ends in NO_PHOTO, ERROR or TIMEOUT, because every other
                    // outcome returns first.
                    if (diagnosisTime - lastDiagnosisTime >= 5000L) {
                        FileLogger.i(TAG, "🔍 等待" + totalElapsed + "ms后仍无照片，执行轻量级诊断...")
                        // The diagnosis is another pollBuffer call, except that exceptions come
                        // back as ERROR instead of propagating out of the loop.
                        val diagnosis = diagnoseLightweight(manager)
                        when (diagnosis) {
                            BufferStatus.HAS_PHOTO -> {
                                FileLogger.w(TAG, "⚠️ 诊断发现缓冲区有照片！返回HAS_PHOTO状态")
                                return BufferStatus.HAS_PHOTO
                            }
                            BufferStatus.NO_PHOTO -> {
                                withContext(Dispatchers.IO) {
                                    bufferInfo.clearHead()
                                }
                                FileLogger.d(TAG, "诊断确认：缓冲区确实无照片")
                            }
                            BufferStatus.ERROR, BufferStatus.TIMEOUT -> {
                                FileLogger.w(TAG, "诊断状态不确定: " + diagnosis)
                            }
                            BufferStatus.TRANSPORT_ERROR -> {
                                FileLogger.e(TAG, "诊断发现传输事务失步，结束轮询并等待重连")
                                return BufferStatus.TRANSPORT_ERROR
                            }
                            BufferStatus.UNSUPPORTED -> {
                                FileLogger.w(TAG, "诊断确认本会话不支持0x9209（能力拒绝）")
                                return BufferStatus.UNSUPPORTED
                            }
                            else -> return diagnosis
                        }
                        lastDiagnosisTime = diagnosisTime
                    } else {
                        FileLogger.d(TAG, "诊断间隔未满5000ms，跳过激进诊断")
                    }
                }
            }

            // Normal step: sleep the current interval and count it toward the wait budget.
            delay(checkInterval)
            totalElapsed += checkInterval
        }

        // 超时退出
        return if (initialCount == 0) {
            // Both outcomes return NO_PHOTO after the budget runs out; only the log message
            // depends on whether photos were already fetched.
            FileLogger.w(TAG, "⚠️ 等待" + maxWaitTime + "ms后，缓冲区仍无照片")
            BufferStatus.NO_PHOTO
        } else {
            FileLogger.i(TAG, "缓冲区暂无新照片，已获取" + initialCount + "张，总等待" + totalElapsed + "ms")
            BufferStatus.NO_PHOTO
        }
    }

    /**
     * The buffer read for a live shot whose event came at [eventTime] (SonyPhotoRealTimeHandler's
     * name for [pendingPhotoFlow]): it reads until the buffer is empty or the connection changes.
     */
    fun fetchFromBuffer(
        session: UsbCameraSession?,
        generation: Long,
        eventTime: Long,
        isRealtime: Boolean,
        cameraInfo: CameraInfo?,
        queueManager: UploadQueueManager,
        isAutoTransferEnabled: Boolean,
        isPcConnected: Boolean,
    ): Flow<GridPhotoItem> = pendingPhotoFlow(
        session, generation, Long.MAX_VALUE, isRealtime, cameraInfo, queueManager, isAutoTransferEnabled, isPcConnected,
    )

    /**
     * Reads every photo waiting in the camera's buffer (0x9209) for connection [generation]:
     * each JPEG is fetched in full, emitted as a grid item and handed to the upload queue (auto
     * transfer on and the PC connected); RAW
     * files are read and dropped to drain the buffer. Ends when the buffer is empty, the
     * connection changes, or [deadline] (a wall-clock time) passes.
     */
    fun pendingPhotoFlow(
        session: UsbCameraSession?,
        generation: Long,
        deadline: Long,
        isBurstMode: Boolean,
        cameraInfo: CameraInfo?,
        queueManager: UploadQueueManager,
        isAutoTransferEnabled: Boolean,
        isPcConnected: Boolean,
    ): Flow<GridPhotoItem> = flow {
        // A null session or a paused service produces an empty flow. An active session that is not
        // a SonyCameraManager ends the flow the same way.
        if (session == null || paused) return@flow
        val manager = session.activeSession as? SonyCameraManager ?: return@flow
        FileLogger.i(TAG, "Sony 缓冲区读取开始: ${cameraInfo?.model}, generation=$generation")
        // seenFilenames is scoped to one flow run, so duplicate-RAW detection starts fresh on each
        // call. The single-element array lets handleRawPhoto update the RAW run length in place.
        val seenFilenames = mutableSetOf<String>()
        val consecutiveRawCount = IntArray(1)
        var successCount = 0
        // The generation, pause and deadline checks run only between objects, so a download
        // already under way finishes even after the deadline passes.
        while (manager.generation == generation && !paused && System.currentTimeMillis() < deadline) {
            // successCount is passed as initialCount, so the first wait follows the first-photo
            // rules and later waits use the 2 s or 30 s budgets.
            if (waitForPhoto(manager, successCount, isBurstMode) != BufferStatus.HAS_PHOTO) break
            // If probing the buffer object fails, the run ends.
            val info = fetchBufferObjectInfo(manager) ?: break
            val item = buildTask(info, photoCount.toLong())
            // EXIT_LOOP ends the run. CONTINUE_LOOP goes back to waiting because the RAW was
            // drained or skipped, and PROCESS_AS_JPEG falls through to the full download.
            when (handleRawPhoto(session, info, seenFilenames, successCount, consecutiveRawCount, item)) {
                ActionButtonKt.EXIT_LOOP -> break
                ActionButtonKt.CONTINUE_LOOP -> continue
                else -> Unit
            }
            // A failed or empty download ends the run without counting the photo; the backoff
            // bookkeeping is done inside fetchFullPhotoData.
            val data = fetchFullPhotoData(session, info, item, info.filename, manager) ?: break
            // photoCount is instance-wide and keeps growing across runs, while successCount
            // belongs to this run only.
            photoCount++
            successCount++
            // The buffer object is gone once read: the grid cell's thumbnail and the large view's original come from the cache.
            withContext(Dispatchers.IO) {
                // The same bytes are stored as both thumbnail and full image under one cache key,
                // with metadata that records the downloaded size.
                photoCacheManager.putThumbnail(item.cacheKey(), null, data)
                photoCacheManager.writeFullImage(item.cacheKey(), data) {
                    PhotoMetadata(item.filename, item.captureDate, item.downloadTime, objectHandle = item.objectHandle, size = data.size.toLong())
                }
            }
            // The emitted copy carries the bytes and their real length in place of the size
            // reported by the probe.
            emit(item.copy(photoData = data, sizeBytes = data.size.toLong()))
            // The name drops its extension. Queuing happens only when auto transfer is on and a PC
            // is connected, and no photo id is passed. Enqueue errors other than cancellation are
            // caught inside enqueueUpload, so they do not stop this run.
            enqueueUpload(
                data, info.filename.substringBeforeLast('.'), data.size.toLong(), null, queueManager,
                isAutoTransferEnabled && isPcConnected, isBurstMode, info.captureDate,
            )
        }
        FileLogger.i(TAG, "Sony 缓冲区读取结束: 共 $successCount 张")
    }

    // ===== 拍照检测到下载流程 =====

    /**
     * 获取完整照片数据
     *
     * @param photoInfo 照片信息
     * @return 完整照片字节数组，获取失败返回null
     */
    suspend fun fetchFullPhotoData(
        session: UsbCameraSession,
        photoInfo: PhotoInfo,
        timeProvider: GridPhotoItem,
        filename: String,
        manager: SonyCameraManager
    ): ByteArray? {
        // Downloads the whole buffer object, updates the error and backoff counters, and then
        // sleeps a USB cooldown before returning the bytes. Callers therefore get data only after
        // the cooldown has passed.
        FileLogger.i(TAG, "获取完整照片数据...")

        // RAW status raises the minimum cooldown and adds the stabilize delay at the end.
        val isRaw = photoInfo.isRawImage
        val fullData: ByteArray?

        val startTime = System.currentTimeMillis()
        try {
            // Event polling pauses while the buffer object is read, so 0x9209 never competes for USB.
            fullData = session.pauseSession("sony_buffer_read", false) {
                manager.downloadPhotoWithRetry(timeProvider.objectHandle, photoInfo.size)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "获取照片数据失败: " + e.message)
            // On an exception the failure count rises, the success streak resets, and the backoff
            // multiplier doubles up to 4, going 1 → 2 → 4 → 4.
            consecutiveErrors++
            // 数据获取失败：重置连续成功次数
            backoffState.consecutiveSuccesses = 0

            // 自适应冷却：USB错误时提高倍率
            val currentMultiplier = backoffState.multiplier
            val newMultiplier = min(4.0, currentMultiplier * 2.0)
            backoffState.multiplier = newMultiplier
            FileLogger.w(TAG, "自适应冷却: USB错误，倍率提高 " + currentMultiplier + " → " + newMultiplier)

            return null
        }

        // A null or empty result returns null without touching either counter or the multiplier.
        if (fullData == null || fullData.isEmpty()) {
            return null
        }
        // 下载成功：重置连续失败计数器
        if (consecutiveErrors > 0) {
            FileLogger.i(TAG, "✓ 下载恢复，重置失败计数器（之前连续失败: " + consecutiveErrors + "次）")
            consecutiveErrors = 0
        }

        // 自适应冷却：连续成功3次后降低倍率
        val state = backoffState
        // Every third success in a row halves the multiplier, never below 1. From 4 it falls to 2
        // after three successes and to 1 after three more.
        state.consecutiveSuccesses++
        if (state.consecutiveSuccesses >= 3) {
            val oldMultiplier = state.multiplier
            val newMultiplier = max(1.0, oldMultiplier / 2.0)
            state.multiplier = newMultiplier
            state.consecutiveSuccesses = 0

            if (oldMultiplier != newMultiplier) {
                FileLogger.i(TAG, "自适应冷却: 连续成功，倍率降低 " + oldMultiplier + " → " + newMultiplier)
            }
        }

        FileLogger.i(TAG, "✓ 照片数据获取成功: " + fullData.size + " 字节")

        // 根据照片大小计算延迟
        val imageSizeMB = fullData.size / (1024L * 1024L)
        // lastFetchTime is 0 on the first call, so the gap is huge and the first fetch never
        // counts as rapid shooting. The timestamp is taken before the cooldown sleep below.
        val timeSinceLastFetch = System.currentTimeMillis() - lastFetchTime

        // 记录上次获取时间
        lastFetchTime = System.currentTimeMillis()
        // Rapid shooting means 100 to 500 ms, both ends included, between this success and the
        // previous one on this instance.
        val isRapidShooting = timeSinceLastFetch in 100..500

        if (isRapidShooting) {
            FileLogger.d(TAG, "连拍模式检测: 照片间隔 " + timeSinceLastFetch + "ms")
        }

        // 基于大小的基础延迟
        var baseDelay: Long = 100 // 默认最小延迟
        // The base delay comes from a size ladder: rapid shooting 800 ms, at least 20 MB 500 ms,
        // at least 10 MB 300 ms, at least 5 MB 200 ms, otherwise 100 ms. Sizes are whole megabytes
        // truncated, so 9.9 MB counts as 9.
        if (isRapidShooting) {
            baseDelay = 800 // 连拍基础延迟
        } else if (imageSizeMB >= 20) {
            baseDelay = 500 // 大照片：500ms
        } else if (imageSizeMB >= 10) {
            baseDelay = 300 // 中等照片：300ms
        } else if (imageSizeMB >= 5) {
            baseDelay = 200 // 小照片：200ms
        }

        // 应用自适应冷却倍率
        val adaptiveMultiplier = backoffState.multiplier
        // Worked case: a 12 MB JPEG at multiplier 2 gives 300 × 2 = 600 ms.
        val baseCooldown = (baseDelay * adaptiveMultiplier).toLong()
        FileLogger.d(TAG, "自适应冷却: base=" + baseDelay + "ms, multiplier=" + adaptiveMultiplier + ", result=" + baseCooldown + "ms")

        // RAW格式强制最小延迟
        val minRawDelay: Long
        // Floors: RAW 1200 ms, rapid 1000 ms, at least 5 MB 900 ms, otherwise 800 ms. At
        // multiplier 1 every base delay is below its floor, so the multiplier only matters once
        // base × multiplier exceeds the floor.
        if (isRaw) {
            minRawDelay = 1200
        } else if (isRapidShooting) {
            minRawDelay = 1000
        } else if (imageSizeMB >= 5) {
            minRawDelay = 900
        } else {
            minRawDelay = 800
        }

        // Continuing the 12 MB case: max(600, 900) = 900 ms. At multiplier 4 it becomes max(1200,
        // 900) = 1200 ms.
        val finalDelay = max(baseCooldown, minRawDelay)

        // Every floor is at least 800 ms, so this branch always runs.
        if (finalDelay > 0) {
            FileLogger.i(TAG, "USB冷却: " + finalDelay + "ms (照片大小: " + imageSizeMB + "MB, 连拍模式: " + isRapidShooting + ")")
            delay(finalDelay)
        }

        // RAW下载完成后按下载耗时追加冷却
        if (isRaw) {
            // The elapsed time counts from before the download and includes the cooldown just
            // slept. Over 30 s adds 2000 ms, over 15 s adds 1000 ms, and anything less adds 500
            // ms.
            val downloadTime = System.currentTimeMillis() - startTime
            val stabilizeDelay: Long = if (downloadTime > 30000L) {
                2000L
            } else if (downloadTime > 15000L) {
                1000L
            } else {
                500L
            }
            FileLogger.i(TAG, "RAW下载完成（" + downloadTime + "ms），冷却" + stabilizeDelay + "ms让相机稳定...（场景：连拍后USB状态恢复）")
            delay(stabilizeDelay)
        }

        return fullData
    }

    /**
     * 获取缓冲区对象信息
     */
    suspend fun fetchBufferObjectInfo(manager: SonyCameraManager): PhotoInfo? {
        FileLogger.i(TAG, "获取缓冲区对象信息...")
        // The probe runs on the IO dispatcher. Cancellation is rethrown and any other exception
        // becomes null, which ends the caller's loop.
        return try {
            withContext(Dispatchers.IO) {
                manager.probeBuffer()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "获取缓冲区对象信息失败: " + e.message)
            null
        }
    }

    /**
     * 处理 RAW 照片 - 根据文件名检测重复，下载并丢弃以清空缓冲区
     *
     * @return 处理结果
     */
    suspend fun handleRawPhoto(
        session: UsbCameraSession,
        objectInfo: PhotoInfo,
        seenFilenames: MutableSet<String>,
        successCount: Int,
        consecutiveRawCount: IntArray,
        gridItem: GridPhotoItem
    ): ActionButtonKt {
        // The RAW run counter counts RAW objects in a row within one flow run, so any JPEG resets
        // it.
        if (!objectInfo.isRawImage) {
            consecutiveRawCount[0] = 0 // 非RAW照片，重置连续计数
            return ActionButtonKt.PROCESS_AS_JPEG
        }

        val filename = objectInfo.filename

        // 检测 RAW 文件名是否重复（循环检测）
        if (seenFilenames.contains(filename)) {
            // Seeing the same RAW filename twice in one run means the buffer is not advancing, so
            // the loop stops rather than reading it again.
            FileLogger.w(
                TAG,
                "⚠️ [Sony] 检测到重复的RAW照片: " + filename + "，退出循环"
            )
            return ActionButtonKt.EXIT_LOOP
        }

        // 记录本次检测的 RAW 文件名
        seenFilenames.add(filename)

        // The counter rises before any checks, so RAWs that are skipped or fail also count toward
        // the run length.
        consecutiveRawCount[0]++

        if (successCount > 0) {
            // 第2+张照片，需要清空缓冲区
            if (rawFailCount >= USB_ERROR_THRESHOLD) {
                // rawFailCount is instance-wide and survives across runs. It is checked before
                // trying, and only a successful RAW read in this method resets it.
                FileLogger.e(
                    TAG,
                    "❌ [Sony] 连续" + USB_ERROR_THRESHOLD + "次RAW下载失败（可能是USB失步），停止尝试"
                )
                // Only the branch after JPEGs tells the user, on the main thread; the first-RAW
                // branch below exits without it.
                withContext(Dispatchers.Main) {
                    // The toast must be shown from the main dispatcher, so the call switches to it
                    // before returning EXIT_LOOP.
                    Toast.makeText(appContext, "相机USB通信不稳定，已跳过部分RAW文件", Toast.LENGTH_LONG).show()
                }
                return ActionButtonKt.EXIT_LOOP
            }

            // This branch runs when JPEGs were already fetched in this run and the remaining RAW
            // must be read to empty the buffer.
            FileLogger.i(
                TAG,
                "📥 [Sony] 已获取" + successCount + "张JPEG，需要读取RAW以清空缓冲区..."
            )

            // 内存检查
            if (!hasEnoughMemory(objectInfo.size)) {
                // After JPEGs, a low-memory check stops the run.
                FileLogger.w(TAG, "⚠️ [Sony] 内存不足，跳过RAW下载以避免OOM")
                return ActionButtonKt.EXIT_LOOP
            }
        } else {
            // 第一张就是RAW，下载并丢弃以检查JPEG
            FileLogger.w(TAG, "⚠️ [Sony] 第一张为RAW，下载并丢弃以检查JPEG...")

            // 检查RAW连续失败次数
            if (rawFailCount >= USB_ERROR_THRESHOLD) {
                // On the first-RAW path, the failure threshold also stops the run, but without the
                // toast.
                FileLogger.e(
                    TAG,
                    "❌ [Sony] 连续" + USB_ERROR_THRESHOLD + "次RAW下载失败，停止尝试"
                )
                return ActionButtonKt.EXIT_LOOP
            }

            // 内存检查
            if (!hasEnoughMemory(objectInfo.size)) {
                // When the very first object is a RAW and memory is short, it is skipped unread
                // and the loop polls again.
                FileLogger.w(TAG, "⚠️ [Sony] 内存不足，跳过首张RAW下载，继续尝试JPEG")
                return ActionButtonKt.CONTINUE_LOOP
            }
        }

        // 首张与后续RAW的日志仅前缀不同
        val rawLabel = if (successCount > 0) "RAW" else "首张RAW"

        // 下载RAW
        var rawData: ByteArray? = null
        // The read time is measured only for the success log.
        var readTime = 0L

        try {
            val readStartTime = System.currentTimeMillis()
            val handle = gridItem.objectHandle
            val fileSize = objectInfo.size
            // Reads through the same fixed objectHandle used for JPEGs, with event polling paused.
            // The cast relies on pendingPhotoFlow having already matched the active session as a
            // SonyCameraManager.
            rawData = session.pauseSession("sony_raw_drain", false) {
                (session.activeSession as SonyCameraManager).downloadPhotoWithRetry(handle, fileSize)
            }
            readTime = System.currentTimeMillis() - readStartTime
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any non-cancellation exception counts as one RAW failure and ends the run.
            rawFailCount++
            FileLogger.e(
                TAG,
                "❌ [Sony] " + rawLabel + "读取异常 (失败计数: " + rawFailCount + "): " + e.message
            )
            return ActionButtonKt.EXIT_LOOP
        }

        if (rawData == null || rawData.isEmpty()) {
            // A null or empty read counts as a failure exactly like an exception.
            rawFailCount++
            FileLogger.e(
                TAG,
                "❌ [Sony] " + rawLabel + "读取失败 (失败计数: " + rawFailCount + ")"
            )
            return ActionButtonKt.EXIT_LOOP
        }

        FileLogger.i(TAG, "✓ [Sony] " + rawLabel + "已读取并丢弃 (" + rawData.size + " 字节, " + readTime + "ms)")
        // Only a successful RAW read clears the failure streak; the bytes are dropped when this
        // method returns.
        rawFailCount = 0 // 下载成功，重置连续失败计数器

        // 防死循环检查
        if (consecutiveRawCount[0] >= USB_ERROR_THRESHOLD) {
            // Worked case: the first and second consecutive RAWs return CONTINUE_LOOP, and the
            // third is read and then ends the run.
            FileLogger.w(
                TAG,
                "⚠️ [Sony] 连续处理" + consecutiveRawCount[0] + "张RAW，退出"
            )
            return ActionButtonKt.EXIT_LOOP
        }

        // The RAW has been drained, so the caller goes back to waiting for the next buffer object.
        return ActionButtonKt.CONTINUE_LOOP
    }

    // ===== 上传队列分发 =====

    /**
     * Queues a photo the phone holds (PhoneUploadCoroutine) as `<name>_____01`, keyed by its camera original:
     * [priority] puts it at the head of the queue, [background] leaves the queue's save to the background, and
     * the enqueue gives up (TimeoutCancellationException) once [deadlineMs] has passed.
     */
    @JvmName("enqueuePhoneUpload")
    suspend fun enqueueUpload(
        bytes: ByteArray,
        filename: String,
        captureDate: Long,
        originalSource: CanonOriginalSource,
        reservation: UploadQueueManager,
        priority: Boolean,
        background: Boolean,
        deadlineMs: Long,
    ) {
        // The compression level comes from the transfer settings preference and defaults to 10
        // when unset.
        val compressionLevel = appContext.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
            .getInt("transfer_compression_level", 10)
        // withTimeout treats deadlineMs as a duration in milliseconds and throws
        // TimeoutCancellationException when the enqueue runs longer than that.
        withTimeout(deadlineMs) {
            // The recorded size comes from the original source's cached owner, not from
            // bytes.size. A captureDate of 0 or less is passed as a null capture time, and
            // background callers skip the immediate save.
            reservation.enqueue(
                bytes, filename + "_____01", "01", filename, compressionLevel,
                highPriority = priority,
                recordKey = PhotoKeyUtils.buildPhotoKey(null, captureDate, filename),
                persistNow = !background,
                capturedAt = captureDate.takeIf { it > 0L },
                sizeBytes = originalSource.cachedOwner.size,
            )
        }
    }

    /**
     * 添加到上传队列（如果启用自动传输）
     */
    suspend fun enqueueUpload(
        fullImageData: ByteArray,
        fullName: String,
        photoSize: Long,
        photoId: String?,
        queueManager: UploadQueueManager,
        isAutoTransferEnabled: Boolean,
        isBurstMode: Boolean,
        createTime: Long
    ) {
        // Auto transfer is required; with it off, nothing is
        // queued.
        if (!isAutoTransferEnabled) {
            return
        }
        try {
            // 生成上传文件名：主文件名_____01
            val burstIndex = "01"
            // Every upload name gets the fixed "_____01" suffix, so this path never produces a
            // different burst index.
            val uploadFilename = fullName + "_____" + burstIndex

            // 读取传输设置中的压缩档位
            val compressionLevel = appContext.getSharedPreferences(
                "transfer_settings",
                Context.MODE_PRIVATE
            ).getInt("transfer_compression_level", 10)

            FileLogger.i(TAG, "📤 [Sony自动传输] 添加到上传队列: " + uploadFilename + ", 压缩档位: " + compressionLevel)

            // The record key is built from the capture time and the extension-less name, with no
            // first component.
            val taskId = PhotoKeyUtils.buildPhotoKey(null, createTime, fullName)

            // The task is always queued with the same positional values. The returned record's
            // photoId is used to find the matching task for the status log.
            val uploadTaskId = queueManager.enqueue(
                fullImageData,
                uploadFilename,
                burstIndex,
                fullName,
                compressionLevel,
                true,
                null,
                0L,
                photoId,
                taskId,
                capturedAt = createTime
            ).photoId

            // 查找对应的上传任务
            val matchedTasks = queueManager.tasks.toList().firstOrNull { t ->
                t.photoId == uploadTaskId
            }
            // The lookup runs over a snapshot copy of the task list. The status is null when no
            // task matches.
            val status = matchedTasks?.status
            FileLogger.i(TAG, "[Sony自动传输] " + uploadFilename + " 对应任务 " + uploadTaskId + ", 状态=" + status)

            // 在主线程处理任务状态
            withContext(Dispatchers.Main) {
                // The task status is handed to AppTaskCoroutine on the main dispatcher.
                AppTaskCoroutine(status, this@SonyPhotoFetchService).run()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures other than cancellation are logged and swallowed, so callers such as
            // pendingPhotoFlow keep going.
            FileLogger.e(TAG, "添加到上传队列失败", e)
        }
    }
}
