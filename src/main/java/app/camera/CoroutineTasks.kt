/*
 * Recovers from USB transport failures, confirms device binding, drives a prioritized command
 * queue, and runs the app's upload, print, update-check and photo-import jobs, all as suspend
 * functions on CoroutineTasks. Each method takes its collaborators and Compose state holders as
 * parameters and writes results back into those holders or returns them, so the class itself keeps
 * no state. Failures are mostly logged and turned into result values, toasts or state changes,
 * while CancellationException is rethrown. The command loop is the one long-running piece: it owns
 * a local PriorityQueue and completes every command's deferred, including those still queued when
 * the loop stops.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera

import app.booth.PrivaRioQueueMetadata
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import coil.EventListener
import coil.RealImageLoader
import coil.intercept.RealInterceptorChain
import coil.request.ImageRequest
import coil.size.Size
import com.example.paimalink.MainActivity
import com.example.paimalink.ui.screen.GalleryEffectCollector
import com.example.paimalink.ui.screen.PrintCallbacks
import com.example.paimalink.ui.screen.runPendingAction
import com.example.paimalink.util.FileLogger
import app.transfer2.PhoneTransferClient
import app.transfer2.TemplateEntry
import app.transfer2.TransferFiles
import app.channel.CommandChannel
import app.channel.CommandChannel2
import app.channel.PriorityCommand
import camera.ptp.CameraHandoffException
import transfer.TransferViewModel as PhotoGridController
import coil.target.Target as ImageTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.photo.util.DataSuccess
import app.photo.util.DiagnosticUtil
import app.photo.util.ErrorResult
import app.photo.util.ExceptionFailure
import app.photo.util.FilenameParts
import app.photo.util.GalleryPaths
import app.photo.util.ExceptionResult
import app.photo.util.ParseError
import app.photo.util.PhotoUtils
import app.photo.util.SecretRedactor
import app.cloud.CloudAlbumApi
import app.camera.session.CameraManager
import app.camera.session.TransportDeadSignal
import app.image2.DisplayOptions
import app.image2.ImageLoading
import app.mtp.fallback.ReclaimSteps
import app.mtp.fallback.PtpOwnershipToken
import app.image2.ImageSource
import app.camera3.BindingManager
import app.camera3.CallFailure
import app.camera3.CallSuccess
import app.camera3.CloudPrintRepository
import app.camera3.UsbTrigger
import app.camera3.ImportedPhotoInfo
import com.example.paimalink.model.VersionCheckResponse
import app.camera3.PendingTransfer
import app.camera3.ScreenModel
import app.camera3.SonyPhotoFetchService
import app.camera3.TransferQueue
import app.camera3.UpdateManager
import app.camera3.UploadRejected
import app.camera3.UploadTemporaryFailure
import app.camera3.UploadUnauthorized
import app.camera3.UsbDisconnectEvidence
import app.camera3.TransportDeadEvent
import app.download.Idle
import app.download.UpdateCheckError
import app.download.UpdateReady
import app.camera.cache.CacheFileNames
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.transfer3.PhotoCacheManager
import app.transfer3.updatePhotoGrid
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stateless holder of suspend helpers; every method works only on the objects passed to it.
 */
class CoroutineTasks {
    companion object {
        /** Logs a named diagnostic event with its fields, as `name key=value ...`. */
        fun logEvent(name: String, vararg fields: Pair<String, Any?>) {
            // Fields are joined with single spaces after the name, so logEvent("x", "a" to 1, "b"
            // to null) logs "x a=1 b=null", and a call with no fields logs "x " with a trailing
            // space.
            FileLogger.i("CameraEvent", fields.joinToString(" ", prefix = "$name ") { "${it.first}=${it.second}" })
        }
    }

    /**
     * Handles a transport-dead signal only for the session that is still current. It logs the
     * disconnect evidence, disconnects and waits for that to finish, and then publishes a
     * TransportDeadEvent for bounded reconnection, unless the reason came from the worker-stage
     * path.
     */
    suspend fun handleTransportDead(
        manager: UsbCameraSession,
        session: CameraManager,
        device: UsbDevice,
        signal: TransportDeadSignal,
    ) {
        // Late signals are dropped: a signal that belongs to a replaced session, that arrives
        // during shutdown, or that arrives when the status is not the connected text would
        // otherwise tear down a connection it does not own.
        if (manager.session !== session || manager.isShuttingDown ||
            manager.connectionStatus.value != "已连接"
        ) {
            FileLogger.i(manager.logTag, "[运行期] 传输层坏死回调已过期/非当前连接，忽略: reason=" + signal.reason)
            return
        }
        // The USB evidence is captured before disconnect() runs, so it records the device state as
        // it was when the failure was reported.
        val evidence = UsbDisconnectEvidence.snapshot(manager.appContext.getSystemService(Context.USB_SERVICE) as UsbManager, UsbTrigger.TRANSPORT_DEAD, device)
        // The live snapshot is overlaid with the signal's generation, action, opcode and transport
        // error, so the log describes the failing operation rather than whatever state the manager
        // has moved on to.
        val snapshot = manager.snapshot().copy(
            connectionGeneration = signal.generation,
            activeAction = signal.action,
            operationCode = signal.opCode,
            transport = signal.transportError,
        )
        // The key is built from the decimal vendor and product IDs, for example vendorId 1200 and
        // productId 42 give "1200:42".
        val deviceKey = "${device.vendorId}:${device.productId}"
        // Work out from the reason text in which transport phase the failure happened
        val reason = signal.reason.lowercase(Locale.ROOT)
        // The branches are checked in order, so the first match decides. A reason of
        // "send_data_timeout" contains "send" and maps to COMMAND_SEND, not DATA_RECEIVE. A reason
        // that matches none of the words maps to UNKNOWN.
        val stage = when {
            reason.contains("send") || reason.contains("command") -> TransportStage.COMMAND_SEND
            reason.contains("data") || reason.contains("read_data") -> TransportStage.DATA_RECEIVE
            reason.contains("response") -> TransportStage.RESPONSE_RECEIVE
            reason.contains("desync") || reason.contains("transaction") || reason.contains("container") ->
                TransportStage.PROTOCOL_DESYNC
            else -> TransportStage.UNKNOWN
        }
        val event = TransportDeadEvent(
            deviceKey,
            device.vendorId,
            device.productId,
            device.deviceName,
            signal.generation,
            signal.action,
            signal.opCode,
            stage,
            signal.reason,
        )
        FileLogger.w(
            manager.logTag,
            "[USB断连证据] ${evidence.describe()}, reason=${signal.reason}, ${snapshot.describe(evidence.observedAtMs)}",
        )
        // The opcode is shown as four uppercase hex digits, so 1 becomes "0x0001". A null opcode
        // stays null and is logged as "null".
        val opCodeText = signal.opCode?.let { String.format("0x%04X", it) }
        FileLogger.w(
            manager.logTag,
            "[运行期] 检测到传输层坏死，开始清理: generation=${signal.generation}, action=${signal.action}" +
                ", opCode=$opCodeText, reason=${signal.reason}, serviceInstanceId=${manager.serviceInstanceId}",
        )
        val nikonError = signal.reason.startsWith("nikon_worker_stage_")
        // The disconnect job is joined, so cleanup is finished before anything is published. The
        // safe call means that when disconnect() returns no job, nothing is awaited.
        manager.disconnect(if (nikonError) DisconnectCause.NIKON_USB_ERROR else DisconnectCause.TRANSPORT_DEAD)?.join()
        // Worker-stage errors stop here after the close, so no reconnect event is emitted for
        // them.
        if (signal.reason.startsWith("nikon_worker_stage_")) {
            FileLogger.i(manager.logTag, "Nikon USB错误已按竞品完成关闭: " + signal.reason)
            return
        }
        // The event is emitted only after cleanup has completed, so listeners that reconnect do
        // not race the disconnect.
        manager.transportDeadEvents.emit(event)
        FileLogger.i(
            manager.logTag,
            "[运行期] transport-dead cleanup 完成，已发布有限重连事件: generation=${event.generation}, deviceKey=${event.deviceKey}",
        )
    }

    /**
     * Runs the binding API call on the IO dispatcher and reports the outcome through the given
     * state holders. isBinding is set at the start and cleared on every result branch, and the
     * error message is cleared before the call.
     */
    suspend fun confirmBinding(
        bindingManager: BindingManager,
        code: String,
        onBound: () -> Unit,
        isBinding: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
    ) {
        isBinding.value = true
        errorMessage.value = null
        FileLogger.i("BindingConfirmation", "User confirmed binding, calling API...")
        // An exception thrown here, rather than returned as ExceptionFailure, skips the when block
        // and leaves isBinding true.
        val result = withContext(Dispatchers.IO) { bindingManager.confirmBinding(code) }
        when (result) {
            is DataSuccess -> {
                FileLogger.i("BindingConfirmation", "Binding successful: ${result.data}")
                isBinding.value = false
                // onBound is called only after isBinding has been reset, so the callback sees a
                // state that is no longer binding.
                onBound()
            }
            is ParseError -> {
                // The error message is shown to the user, and the server code is only logged.
                FileLogger.e("BindingConfirmation", "Binding failed: ${result.message}, code=${result.code}")
                errorMessage.value = "绑定失败: ${result.message}"
                isBinding.value = false
            }
            is ExceptionFailure -> {
                FileLogger.e("BindingConfirmation", "Binding exception: ${result.throwable.message}")
                // localizedMessage may be null, and then the fixed unknown-error text is shown.
                errorMessage.value = "绑定异常: " + (result.throwable.localizedMessage ?: "未知错误")
                isBinding.value = false
            }
        }
    }

    /**
     * Runs the pending action only when all three states agree at the moment of the call;
     * otherwise it does nothing and does not wait or retry.
     */
    suspend fun runWhenReady(
        isEnabled: State<Boolean>,
        isReady: State<Boolean>,
        errorMessage: State<String?>,
        model: ScreenModel,
        onDone: () -> Unit,
    ) {
        if (isEnabled.value && isReady.value && errorMessage.value == null) {
            runPendingAction(model, onDone)
        }
    }

    /**
     * Returns a cached JPEG thumbnail for a template revision, or downloads, checks and caches it.
     * The file name is "<templateId>.<revision>.jpg" in a folder per pair ID, so a new revision
     * misses the cache and fetches again.
     */
    suspend fun fetchThumbnail(context: Context, loader: PhoneTransferClient, template: TemplateEntry): File? {
        val templateId = template.templateId
        val revision = template.revision
        val dir = File(context.cacheDir, "transfer_v2_templates/${loader.getPairId()}")
        val cached = File(dir, "$templateId.$revision.jpg")
        // A hit returns without any network call. An existing file is trusted as is, because only
        // bytes that passed the JPEG check were ever written here.
        if (cached.isFile) return cached
        // The GET is signed over an empty body.
        val response = loader.sendSignedRequest(
            "GET",
            "/templates/$templateId/thumbnail",
            ByteArray(0),
            "",
        )
        val bytes = response.bytes
        val mime = response.contentType
        // The content type must start with image/jpeg and the body must begin with the bytes FF D8
        // FF, the standard JPEG start marker followed by the next marker prefix. A body shorter
        // than 3 bytes is rejected before any index is read.
        if (!mime.startsWith("image/jpeg") ||
            bytes.size < 3 ||
            bytes[0] != 0xFF.toByte() ||
            bytes[1] != 0xD8.toByte() ||
            bytes[2] != 0xFF.toByte()
        ) {
            FileLogger.w("TransferV2Templates", "缩略图不是 JPEG，已丢弃: $templateId")
            return null
        }
        // The directory is created only once the bytes are accepted, so a rejected thumbnail
        // leaves no empty folder behind.
        dir.mkdirs()
        TransferFiles.writeAtomically(cached, bytes)
        // Older revisions of the same template are removed. After writing "12.3.jpg", "12.2.jpg"
        // is deleted, but "120.3.jpg" is kept, because the prefix includes the dot.
        dir.listFiles()?.filter { it.name.startsWith("$templateId.") && it.name != cached.name }?.forEach { it.delete() }
        return cached
    }

    /**
     * Single consumer loop for channel2's command queue. It moves queued commands into a local
     * priority queue, issues heartbeats, skips stale or cancelled commands, runs one command at a
     * time and completes each command's deferred with the result or the exception.
     */
    suspend fun CoroutineScope.processCommandQueue(channel: CommandChannel2) {
        // The heap orders commands by PriorityCommand's own comparison, so the order in which they
        // were received does not decide execution.
        val priorityQueue = PriorityQueue<PriorityCommand>()
        try {
            while (isActive) {
                try {
                    val heartbeat = channel.heartbeatCommand
                    if (heartbeat != null) {
                        val now = channel.clock()
                        // A heartbeat is enqueued once more than 300 clock units have passed since
                        // the last one. With lastHeartbeatAt = 1000, a clock of 1301 sends one and
                        // 1300 does not.
                        if (channel.lastHeartbeatAt + 300 < now) {
                            channel.lastHeartbeatAt = now
                            channel.enqueue(heartbeat())
                        }
                    }
                    if (priorityQueue.isEmpty()) {
                        // With a heartbeat the wait is bounded so the heartbeat keeps running
                        val received = if (channel.heartbeatCommand != null) {
                            // A timeout returns null and restarts the loop, so with a heartbeat
                            // set the loop wakes at least every 700 ms to check whether one is
                            // due.
                            withTimeoutOrNull(700L) { channel.queue.receive() } ?: continue
                        } else {
                            channel.queue.receive()
                        }
                        // A blocking receive happens only when the heap is empty, so commands
                        // already held are never stalled behind a wait.
                        priorityQueue.offer(received)
                    }

                    // 批量取出当前所有队列中的消息
                    var nextCommand = channel.queue.tryReceive().getOrNull()
                    // Draining everything that is ready lets a high-priority command that arrived
                    // later run before a lower one that was received first.
                    while (nextCommand != null) {
                        priorityQueue.offer(nextCommand)
                        nextCommand = channel.queue.tryReceive().getOrNull()
                    }
                    // While paused, commands keep accumulating in the heap, but none runs. The
                    // loop polls every 10 ms.
                    if (channel.isPaused) {
                        delay(10L)
                        continue
                    }
                    val command = priorityQueue.poll() ?: continue
                    // Cancellable commands queued before the latest clear generation are completed
                    // with false and not run.
                    if (command.command.isCancellable && command.clearGeneration < channel.generation.get()) {
                        command.deferred.complete(false)
                        FileLogger.i("CommandChannel", "跳过已被清理代际淘汰的命令: " + command.command.commandName)
                        continue
                    }
                    // remove() both tests and consumes the cancel mark, so the mark applies to a
                    // single dispatch of a command with that name.
                    if (channel.cancelledCommands.remove(command.command.commandName)) {
                        command.deferred.complete(command.command.cancelledResult())
                        FileLogger.i("CommandChannel", "执行前跳过已取消命令: " + command.command.commandName)
                        continue
                    }
                    val commandName = command.command.commandName
                    // The wait time is measured on the wall clock from submission, which is
                    // separate from the channel clock used for heartbeats.
                    val waitedMs = System.currentTimeMillis() - command.submitTime
                    CommandChannel2.logCommandDispatch(channel, commandName, command.priority, waitedMs)
                    channel.currentCommandName = commandName
                    try {
                        val ptpCommand = command.command
                        // Each command gets its own CommandChannel wrapper with the exclusive flag
                        // from isExclusive().
                        val succeeded = ptpCommand.execute(CommandChannel(channel, ptpCommand.isExclusive()))
                        command.deferred.complete(succeeded)
                        // A null result counts as success; only an explicit false is logged as a
                        // failure.
                        if (succeeded != false) {
                            CommandChannel2.logCommandSuccess(channel, commandName)
                        } else {
                            FileLogger.w("CommandChannel", "命令失败: $commandName")
                        }
                    } catch (e: CancellationException) {
                        // Cancellation fails the command's deferred and is then rethrown, so the
                        // loop stops and the finally block drains what remains.
                        command.deferred.completeExceptionally(e)
                        throw e
                    } catch (e: Exception) {
                        FileLogger.e("CommandChannel", "命令异常: $commandName", e)
                        command.deferred.completeExceptionally(e)
                    } finally {
                        // The current command markers are cleared on every outcome, so nothing
                        // stays marked as running after a command ends.
                        channel.currentCommand = null
                        channel.currentCommandName = null
                    }
                } catch (e: ClosedReceiveChannelException) {
                    FileLogger.i("CommandChannel", "命令队列已关闭，停止处理")
                    break
                } catch (e: Exception) {
                    // CancellationException is an Exception, so it has to be rethrown here
                    // explicitly, or this catch would swallow it and keep the loop running.
                    if (e is CancellationException) throw e
                    FileLogger.e("CommandChannel", "CommandChannel处理异常", e)
                }
            }
        } finally {
            // Commands still waiting in the heap are completed exceptionally, so no caller is left
            // suspended on a deferred that will never complete.
            val exception = CancellationException("CommandChannel stopped")
            while (!priorityQueue.isEmpty()) {
                priorityQueue.poll()?.deferred?.completeExceptionally(exception)
            }
            FileLogger.i("CommandChannel", "CommandChannel已停止")
        }
    }

    /**
     * Starts a fresh Coil interceptor chain at index 0, with the request as both the initial and
     * the current request, and returns whatever the chain's proceed() produces. The last flag is
     * true only when a placeholder bitmap was supplied.
     */
    internal suspend fun processImage(
        request: ImageRequest,
        imageLoader: RealImageLoader,
        size: Size,
        eventListener: EventListener,
        placeholderBitmap: Bitmap?,
    ) = RealInterceptorChain(
        request,
        imageLoader.interceptors,
        0,
        request,
        size,
        eventListener,
        placeholderBitmap != null,
    ).proceed(request)

    /**
     * Builds a zip of redacted logs for one date plus device, camera and settings reports, and
     * uploads it on the IO dispatcher. It returns the upload result, an ErrorResult when no logs
     * exist, or an ExceptionResult for any exception.
     */
    suspend fun uploadLogs(context: Context,
        user: String,
        date: String
    ): Any {
        try {
            FileLogger.i("LogUploadUtil", "准备上传日志: 用户=${user}, 日期=${date}")

            FileLogger.i("LogUploadUtil", "正在刷新日志缓冲区...")
            // The flush waits at most 3000 ms. A failed flush only logs a warning, and packing
            // goes on, possibly without the newest lines.
            val flushed = FileLogger.flushBlocking(3000L)
            if (flushed) {
                FileLogger.i("LogUploadUtil", "日志缓冲区刷新成功")
            } else {
                FileLogger.w("LogUploadUtil", "日志缓冲区刷新超时或失败，可能丢失部分日志")
            }
            // A timestamped folder name keeps concurrent or repeated runs from sharing a
            // workspace.
            val tempDir = File(context.cacheDir, "log_upload_${System.currentTimeMillis()}").apply { mkdirs() }

            val logFiles = DiagnosticUtil.getLogFilesForDate(date)
            // When no files exist, the empty workspace is removed before returning, so nothing is
            // uploaded.
            if (logFiles.isEmpty()) {
                FileLogger.w("LogUploadUtil", "没有找到日期为 $date 的日志文件")
                tempDir.deleteRecursively()
                return ErrorResult("没有找到指定日期的日志文件", null)
            }
            FileLogger.i("LogUploadUtil", "找到 ${logFiles.size} 个日志文件")

            // Log lines are redacted while they are copied
            val logsDir = File(tempDir, "logs").apply { mkdirs() }
            // Every line is written with a '\n' ending, so a source file whose last line had no
            // newline gets one in the copy.
            logFiles.forEach { file ->
                val target = File(logsDir, file.name)
                target.bufferedWriter().use { writer ->
                    file.bufferedReader().use { reader ->
                        reader.lineSequence().forEach { line ->
                            writer.append(SecretRedactor.redact(line)).append('\n')
                        }
                    }
                }
            }

            File(tempDir, "phone_info.txt").writeText(DiagnosticUtil.buildPhoneReport())
            FileLogger.i("LogUploadUtil", "手机信息已收集")

            File(tempDir, "camera_info.txt").writeText(DiagnosticUtil.buildCameraReport(context))
            FileLogger.i("LogUploadUtil", "相机信息已收集")

            File(tempDir, "app_settings.txt").writeText(DiagnosticUtil.buildSettingsReport(context))
            FileLogger.i("LogUploadUtil", "App设置已收集")

            val readme = buildString {
                append("日志上传信息\n")
                append("="  .repeat(50)).append("\n\n")
                append("用户名: ").append(user).append("\n")
                append("日志日期: ").append(date).append("\n")
                append("上传时间: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())).append("\n")
                append("日志文件数: ").append(logFiles.size).append("\n\n")
                append("包含内容:\n")
                append("- logs/: 应用日志文件\n")
                append("- phone_info.txt: 手机设备信息\n")
                append("- camera_info.txt: 相机设备信息\n")
                append("- app_settings.txt: 应用设置信息\n")
            }
            File(tempDir, "README.txt").writeText(readme)

            // The archive sits beside the workspace and not inside it, so the walk below does not
            // try to zip the zip itself.
            val zipFile = File(context.cacheDir, "${user}_${date}_logs.zip")
            ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                tempDir.walkTopDown().forEach { file ->
                    if (!file.isFile) return@forEach
                    // Entry names are relative to the workspace, for example "logs/app.log" or
                    // "README.txt", so the archive keeps the folder layout.
                    val entryName = file.relativeTo(tempDir).path
                    FileInputStream(file).use { input ->
                        zipOut.putNextEntry(ZipEntry(entryName))
                        input.copyTo(zipOut, bufferSize = 8192)
                        zipOut.closeEntry()
                    }
                }
            }

            FileLogger.i("LogUploadUtil", "日志已打包: ${zipFile.name}, 大小: ${zipFile.length()} 字节")

            val androidVersion = "Android ${android.os.Build.VERSION.RELEASE}".also{
                FileLogger.i("DeviceInfoUtil","Android版本号: ${android.os.Build.VERSION.RELEASE}")
            }
            val version=DiagnosticUtil.getAppVersion(context)
            // The workspace and the zip are deleted only after this returns normally; an exception
            // skips both deletes and goes to the catch.
            val result = withContext(Dispatchers.IO) {
                DiagnosticUtil.uploadLogArchive(zipFile, user, androidVersion, version)
            }
            tempDir.deleteRecursively()
            zipFile.delete()
            return result
        } catch (e: Exception) {
            FileLogger.e("LogUploadUtil", "上传日志失败: ${e.message}", e)
            return ExceptionResult(e)
        }
    }

    /**
     * Hands the source's loader and model, the options, the target and the state holder to
     * ImageLoading.load.
     */
    suspend fun runPrintSetup(
        context: Context,
        source: ImageSource,
        options: DisplayOptions,
        target: ImageTarget,
        state: MutableState<Any?>,
    ) {
        ImageLoading.load(context, source.imageLoader, options, source.model, target, state)
    }

    /**
     * Optionally releases, then always tries to reclaim PTP ownership, and returns the failure to
     * report, or null when the reclaim succeeded.
     */
    suspend fun reclaimPtp(
        shouldRelease: Boolean,
        previousFailure: Throwable?,
        steps: ReclaimSteps,
        target: PtpOwnershipToken,
    ): Throwable? {
        var failure = previousFailure
        if (shouldRelease) {
            // A release failure replaces any previousFailure.
            runCatching { steps.release() }.exceptionOrNull()?.let { failure = it }
        }
        val reclaimed = runCatching { steps.reclaim(target) }
        // The first recorded failure wins
        reclaimed.exceptionOrNull()?.let { failure = failure ?: it }
        // A reclaim that returns false without throwing still counts as a failure. With no earlier
        // failure this yields a CameraHandoffException, so false never leads to a null return.
        if (!reclaimed.getOrDefault(false) && failure == null) {
            failure = CameraHandoffException("reclaim_ptp", null)
        }
        return failure
    }

    /**
     * Uploads photo bytes through a signed form post. It gets a policy, posts the form, refreshes
     * once on 401/403, classifies any failure and, on success, confirms the upload. Progress is
     * reported at 5% and 90%.
     */
    suspend fun uploadGalleryPhoto(
        photoPath: String,
        uploader: CloudAlbumApi,
        bytes: ByteArray,
        onProgress: ((Float) -> Unit)?,
    ): Any {
        try {
            val parsed = GalleryPaths.parse(photoPath)
            val fileName = parsed.originalName
            // The requested copy count is sent as the sequence only when the uploader appends
            // sequences; otherwise it is null.
            val sequence = if (uploader.appendSequence) parsed.requestedCopies else null
            // The object key also takes the bytes, so the same name with different content can
            // give a different key.
            val objectKey = GalleryPaths.buildObjectKey(uploader.keyPrefix as String, fileName, sequence, bytes)
            onProgress?.invoke(0.05f)
            val size = bytes.size.toLong()
            // A failed policy call returns its own result at once, before any bytes are posted.
            var policy = when (val response = uploader.call { uploader.requestUploadPolicy(objectKey, fileName, size, sequence) }) {
                is CallSuccess -> response.value
                is CallFailure -> return response.result
            }
            var status = uploader.postForm(policy, bytes)
            // Rejected credentials are refreshed once before giving up
            if (status == 401 || status == 403) {
                policy = when (val response = uploader.call { uploader.requestUploadPolicy(objectKey, fileName, size, sequence) }) {
                    is CallSuccess -> response.value
                    is CallFailure -> return response.result
                }
                status = uploader.postForm(policy, bytes)
            }
            // A status is classified after the possible retry. 401 returns UploadUnauthorized.
            // Other 4xx codes, except 408 and 429, return UploadRejected, so 404 gives
            // UploadRejected(404). Everything else returns UploadTemporaryFailure, including 408, 429,
            // 5xx and non-2xx codes below 400.
            if (status < 200 || status >= 300) {
                FileLogger.e("GalleryUploadManager", "OSS 表单上传失败: HTTP $status")
                if (status == 401) {
                    return UploadUnauthorized
                }
                if (status != 408 && status != 429 && status >= 400 && status < 500) {
                    return UploadRejected(status)
                }
                return UploadTemporaryFailure
            }
            onProgress?.invoke(0.9f)
            return when (val response = uploader.call { uploader.confirmUpload() }) {
                is CallSuccess -> response.value
                is CallFailure -> response.result
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("GalleryUploadManager", "手机相册上传异常: $photoPath", e)
            return UploadTemporaryFailure
        }
    }

    /**
     * Parses the print order from the file name, submits it with the bytes, and returns false
     * after reporting an error when the name is invalid or the submit throws.
     */
    suspend fun printCloud(
        fileName: String,
        repository: CloudPrintRepository,
        bytes: ByteArray,
        callbacks: PrintCallbacks,
    ): Boolean {
        // The order fields are carried in the file name, separated by '~'
        val order = if (fileName.endsWith(".jpg")) {
            val parts = fileName.removeSuffix(".jpg").split("~")
            // For "pbq2" names, all of fields 3–6 must be integers even when field 2 is empty.
            // Field 2 becomes the optional second value, and field 3 is kept only alongside it.
            // "pbq2~a~~1~2~3~4.jpg" gives ("a", null, null, 2, 3, 4, null).
            if (parts.size == 8 && parts[0] == "pbq2") {
                val field3 = parts[3].toIntOrNull()
                val field4 = parts[4].toIntOrNull()
                val field5 = parts[5].toIntOrNull()
                val field6 = parts[6].toIntOrNull()
                if (field3 != null && field4 != null && field5 != null && field6 != null) {
                    PrivaRioQueueMetadata(
                        parts[1],
                        parts[2].takeIf { it.isNotEmpty() },
                        if (parts[2].isNotEmpty()) field3 else null,
                        field4,
                        field5,
                        field6,
                        null,
                    )
                } else {
                    null
                }
            } else if (parts.size == 7 && parts[0] == "pbq") {
                val field3 = parts[3].toIntOrNull()
                val field4 = parts[4].toIntOrNull()
                val field5 = parts[5].toIntOrNull()
                if (field3 != null && field4 != null && field5 != null) {
                    PrivaRioQueueMetadata(parts[1], null, null, field3, field4, field5, parts[2])
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
        // The suffix check is case-sensitive, so a name ending in ".JPG" lands here as invalid.
        if (order == null) {
            repository.reportError(fileName, "无效的大头贴云打印任务")
            return false
        }
        return runCatching { repository.submit(order, bytes, fileName, callbacks) }.getOrElse { e ->
            if (e is CancellationException) throw e
            FileLogger.e("PrivaRioCloudPrint", "大头贴云打印异常: $fileName", e)
            repository.reportError(fileName, e.message ?: "提交失败")
            false
        }
    }

    /**
     * Clears the pending transfer under the queue's mutex. It acts only if the same transfer is
     * still pending, so a newer transfer set in the meantime is left intact.
     */
    suspend fun clearPendingTransfer(queue: TransferQueue, transfer: PendingTransfer) {
        queue.mutex.withLock {
            if (queue.pendingTransfer == transfer) {
                queue.pendingTransfer = null
                queue.pendingSince = 0L
                queue.pendingTask = null
            }
        }
    }

    /**
     * Runs or joins an update check and shows the result, either as the update dialog or as a
     * toast. States other than UpdateReady, Idle and UpdateCheckError show nothing.
     */
    suspend fun checkUpdate(
        activity: MainActivity,
        updateManager: UpdateManager,
        availableUpdate: MutableState<VersionCheckResponse?>,
        showUpdateDialog: MutableState<Boolean>,
        isChecking: MutableState<Boolean>,
    ) {
        try {
            val runningCheck = activity.updateJob
            // A check that is already running is awaited instead of starting another one
            val result = if (runningCheck != null && runningCheck.isActive) {
                runningCheck.join()
                // After joining, the result is read from the state flow, because the joined job
                // returns no value of its own.
                updateManager.checkStateFlow.value
            } else {
                updateManager.checkForUpdate()
            }
            if (result is UpdateReady) {
                // The update info is copied field by field into a VersionCheckResponse, and its
                // first argument is always true.
                availableUpdate.value = result.info.let {
                    VersionCheckResponse(true, it.versionName, it.versionCode, it.isForce, it.description, it.downloadUrl, it.fileSize, it.fileMd5)
                }
                showUpdateDialog.value = true
            } else if (result is Idle) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            } else if (result is UpdateCheckError) {
                Toast.makeText(activity, "检查更新失败: ${result.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // The checking flag is reset on every exit, including exceptions and cancellation.
            isChecking.value = false
        }
    }

    /**
     * Forwards every gallery cache event to a GalleryEffectCollector built with the given
     * controller, state, manager and counter. The Nothing return type means the call never returns
     * normally and ends only by cancellation or an exception.
     */
    suspend fun collectGalleryEffects(
        cache: PhotoCacheManager,
        controller: PhotoGridController,
        state: MutableState<Any?>,
        manager: UsbCameraSession,
        counter: MutableIntState,
    ): Nothing {
        cache.events.collect(GalleryEffectCollector(controller, state, manager, counter, 2))
    }

    /**
     * Decodes each imported photo, applies its EXIF orientation, re-encodes it as JPEG, writes it
     * to the cache, and then puts all successful photos at the front of the grid. A photo that
     * fails is logged and skipped, and a failure outside the per-photo handling shows a failure
     * toast.
     */
    suspend fun importPhotos(
        photos: List<ImportedPhotoInfo>,
        context: Context,
        cache: PhotoCacheManager,
        gridPhotos: MutableState<List<GridPhotoItem>>,
        manager: UsbCameraSession,
    ) {
        try {
            FileLogger.i("TransferActivity", "收到 ${photos.size} 张导入的照片")
            var importedCount = 0
            val imported = ArrayList<GridPhotoItem>()
            var index = 0
            for (photo in photos) {
                // The counter goes up before decoding, so the log positions run 1..n, and skipped
                // photos count too.
                index++
                try {
                    val bytes = photo.bytes
                    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Bytes that do not decode are skipped without counting as imported.
                    if (decoded == null) {
                        FileLogger.e("TransferActivity", "照片 $index/${photos.size} 解码失败，跳过: ${photo.fileName}")
                        continue
                    }
                    val bitmap = PhotoUtils.applyExifOrientation(decoded, PhotoUtils.readExifOrientation(bytes))
                    FileLogger.i(
                        "TransferActivity",
                        "处理照片 $index/${photos.size}: ${bitmap.width}x${bitmap.height}, 文件名: ${photo.fileName}",
                    )
                    val fileName = photo.fileName
                    val dot = fileName.lastIndexOf('.')
                    // The split is at the last dot. "IMG_1.final.jpg" gives "IMG_1.final" and
                    // "jpg", while "photo." or "photo" keep the whole name with an empty
                    // extension.
                    val nameParts = if (dot != -1 && dot < fileName.length - 1) {
                        FilenameParts(fileName.substring(0, dot), fileName.substring(dot + 1))
                    } else {
                        FilenameParts(fileName, "")
                    }
                    val takenAt = PhotoUtils.readCaptureTime(bytes)
                    val displayName = PhotoUtils.generateUniqueFileName(context, nameParts.nameWithoutExtension, nameParts.extension, takenAt)
                    val output = ByteArrayOutputStream()
                    // The oriented bitmap is re-encoded at JPEG quality 95 and recycled right
                    // after, so it must not be used after this point.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)
                    val jpeg = output.toByteArray()
                    bitmap.recycle()
                    val importedAt = System.currentTimeMillis()
                    // A capture time of 0 or less means EXIF had none. It is still passed on to
                    // the cache key and the metadata unchanged.
                    if (takenAt > 0L) {
                        FileLogger.i("TransferActivity", "EXIF拍摄时间: " + PhotoUtils.formatCaptureTime(takenAt))
                    } else {
                        FileLogger.w("TransferActivity", "未找到EXIF拍摄时间，将使用导入时间")
                    }
                    val cacheKey = CacheFileNames.cacheFileName(displayName, takenAt)
                    val info = PhotoMetadata(
                        displayName,
                        takenAt,
                        importedAt,
                        0,
                        objectHandle = -1L,
                        size = jpeg.size.toLong(),
                    )
                    // A handle of -1 marks the entry as imported from the phone and not read from
                    // a camera object.
                    cache.writeFullImage(cacheKey, jpeg) { info }
                    FileLogger.i("TransferActivity", "导入的照片已缓存: $cacheKey -> $displayName")
                    imported.add(GridPhotoItem(-1L, displayName, 0, captureDate = takenAt, downloadTime = importedAt))
                    importedCount++
                    FileLogger.i("TransferActivity", "✓ 照片 $index/${photos.size} 处理成功")
                } catch (e: Exception) {
                    FileLogger.e("TransferActivity", "处理照片 $index/${photos.size} 失败", e)
                }
            }
            if (imported.isNotEmpty()) {
                // New items go first, in input order, followed by the existing grid.
                updatePhotoGrid(manager, gridPhotos, imported + gridPhotos.value)
                FileLogger.i("TransferActivity", "✓ 成功导入 $importedCount 张照片到网格")
                // Toasts run on the main dispatcher, because this function may be called from a
                // background context.
                withContext(Dispatchers.Main) { showImportSuccess(context, importedCount) }
            }
        } catch (e: Exception) {
            FileLogger.e("TransferActivity", "批量处理导入照片失败", e)
            withContext(Dispatchers.Main) { showImportFailure(context, e) }
        }
    }
}

/** Toast after phone photos were imported into the grid. */
private fun showImportSuccess(context: Context, count: Int) {
    Toast.makeText(context, "成功导入 $count 张照片", Toast.LENGTH_SHORT).show()
}

/** Toast when the import of phone photos failed. */
private fun showImportFailure(context: Context, e: Exception) {
    Toast.makeText(context, "导入照片失败: ${e.message}", Toast.LENGTH_LONG).show()
}

/** A command skipped as cancelled completes false, as CommandChannel2's own loop completes it. */
private fun com.example.paimalink.camera.command.PtpCommand.cancelledResult(): Any? = false

/** Commands run on an exclusive channel, as CommandChannel2's own loop runs them. */
private fun com.example.paimalink.camera.command.PtpCommand.isExclusive(): Boolean = true
