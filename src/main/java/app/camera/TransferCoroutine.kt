/*
 * Runs one of many small suspend tasks, picked by an integer label and fed by three untyped slots.
 * The tasks cover USB and MTP camera cleanup, a keep-alive notification loop, device binding,
 * Compose state collectors, upload and cloud queues, metadata cache saving, an APK download, and
 * camera work run under a lock or a cancellation guard. invoke casts the slots, and sometimes its
 * receiver, to the types the chosen task expects, so a label given slots of the wrong types fails
 * with a ClassCastException. The class keeps no state of its own. All shared state lives in the
 * passed managers, whose mutexes and queues the tasks use.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.camera

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.OnBackInstance
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.example.paimalink.service.DownloadKeepAliveService
import com.example.paimalink.service.KeepAliveService
import com.example.paimalink.util.FileLogger
import config.CameraSettings
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import library.CameraLibrary
import library.CameraLibraryException
import library.ReadResult
import app.camera3.BindingManager
import app.camera3.CloudPrintRepository
import app.camera3.CloudUploadQueueManager
import app.camera3.ConnectionPhase
import app.camera3.ConnectAttempt
import app.camera3.FailedPhotoRecord
import app.camera3.MediaUploadHelper
import app.camera3.TemplateCatalogController
import app.camera3.UpdateManager
import app.camera3.UploadQueueManager
import app.camera3.UsbConnectionHandler
import app.camera3.PhotoMetadataCacheManager
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager
import mtp.MtpOperationQueue
import app.network.NetworkHolder
import notification.NotificationContent
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import app.camera.cache.GridPhotoItem
import photo.PhotoViewerState
import repository.PhotoRepository
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import scheduling.FrameScheduler
import session.CameraSession
import session.SessionScope
import app.camera.session.CameraManager
import sync.PhotoSyncer
import syncdata.SyncRequest
import syncdata.SyncTarget
import diagnostics.DiagnosticsLog
import telemetry.MemoryReporter
import app.transfer2.TemplateEntry
import template.TemplateRepository
import timeline.TimelineEntry
import app.download.DownloadComplete
import app.download.DownloadError
import viewmodel.CameraViewModel
import work.BackgroundWork

/**
 * Each instance is fixed to one task by label. The meaning of first, second and third changes with
 * the label, and several labels (1, 6, 10, 13, 14, 16, 17, 19 to 22, 24 to 28) never read first.
 */
class TransferCoroutine(
    private val label: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) {

    /**
     * The receiver is read only by labels 1, 10, 13, 14, 16, 17, 26 and 28. Most tasks return
     * Unit. Labels 7, 15, 18, 21, 23 and 28 return a real value, and labels 3 and 26 never return
     * normally. Any label outside 0 to 28, negative ones included, falls to syncPhotos.
     */
    suspend operator fun invoke(receiver: Any?): Any? = when (label) {
        0 -> flushUsbAfterCancel()
        1 -> monitorKeepAlive(receiver as CoroutineScope)
        2 -> bindDevice()
        3 -> collectStatus()
        4 -> collectPhotoEvents()
        5 -> unbindDevice()
        6 -> collectBackProgress()
        7 -> loadTemplate()
        8 -> observePager()
        9 -> savePhotoToGallery()
        10 -> produceTemplates(receiver as ProduceStateScope<Any?>)
        11 -> collectUploadProgress()
        12 -> scheduleEntry()
        13 -> emitFromChannel(receiver as CoroutineScope)
        14 -> runScopedBlock(receiver as CoroutineScope)
        15 -> readWithBudget()
        16 -> processMetadata(receiver as SessionScope)
        17 -> collectFromRepository(receiver as FlowCollector<Any?>)
        18 -> retryUpload()
        19 -> processCloudQueue()
        20 -> persistMetadataCache()
        21 -> readAndForward()
        22 -> checkPendingPermission()
        23 -> downloadApk()
        24 -> runUploadQueue()
        25 -> disconnectMtp()
        26 -> runInOperationScope(receiver as CoroutineScope)
        27 -> runWithLock()
        28 -> runCameraGuarded(receiver as CoroutineScope)
        else -> syncPhotos()
    }

    /**
     * Any exception from flushInput reaches the caller, so the log line is written only when the
     * drain succeeded or was skipped.
     */
    private suspend fun flushUsbAfterCancel(): Any? {
        val transport = first as CameraReadSession
        val session = second as UsbCameraSession
        // The drain is skipped when the read session no longer belongs to the session's active
        // camera; the log line is written either way.
        if (transport.isCurrent(session.activeSession)) {
            (third as CameraManager).transport.flushInput(100)
        }
        FileLogger.i(session.logTag, "\ud83e\uddf9 \u53d6\u6d88\u540e\u5df2\u6e05\u7a7a USB \u7f13\u51b2\u533a")
        return Unit
    }

    /**
     * Polls every 5 s until the scope is cancelled or the idle limit stops the service. Each pass
     * refreshes the notification, the diagnostics event, the foreground state and the memory
     * report, and each of these acts only when its own input has changed or its interval has
     * passed.
     */
    private suspend fun monitorKeepAlive(scope: CoroutineScope): Any? {
        val service = third as KeepAliveService
        // Time since neither the camera nor a transfer screen has been present
        var idleSince: Long? = null
        while (scope.isActive) {
            val cameraConnected = KeepAliveService.isCameraConnected()
            val activityAlive = KeepAliveService.activeConnections.get() > 0
            val storageLow = service.isStorageLow()
            // The branches are checked in order, so low storage wins over every connection state
            // and both-present wins over either alone.
            val content = if (storageLow) {
                NotificationContent(
                    "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3",
                    "\u5269\u4f59\u7a7a\u95f4\u8fc7\u4f4e\uff0c\u63a5\u8fd1\u4e0a\u9650\u65f6\u5c06\u6682\u505c\u4fdd\u5b58\u65b0\u7167\u7247\uff0c\u8bf7\u6e05\u7406\u624b\u673a\u5b58\u50a8"
                )
            } else if (cameraConnected && activityAlive) {
                NotificationContent(
                    "PaimaLink \u6b63\u5728\u4fdd\u6301\u76f8\u673a\u8fde\u63a5",
                    "\u4f20\u8f93\u671f\u95f4\u8bf7\u52ff\u9501\u5c4f\u6216\u6e05\u7406\u540e\u53f0"
                )
            } else if (cameraConnected) {
                NotificationContent(
                    "\u4f20\u8f93\u754c\u9762\u5df2\u88ab\u7cfb\u7edf\u56de\u6536",
                    "\u70b9\u51fb\u8fd4\u56de\u5e94\u7528\u4ee5\u7ee7\u7eed\u4f20\u8f93\u7167\u7247"
                )
            } else if (activityAlive) {
                NotificationContent(
                    "\u76f8\u673a\u5df2\u65ad\u5f00",
                    "\u8bf7\u68c0\u67e5\u7ebf\u7f06\uff0c\u6216\u70b9\u51fb\u6253\u5f00\u5e94\u7528\u91cd\u65b0\u8fde\u63a5"
                )
            } else {
                NotificationContent(
                    "\u76f8\u673a\u5df2\u65ad\u5f00",
                    "\u70b9\u51fb\u6253\u5f00\u5e94\u7528\u91cd\u65b0\u8fde\u63a5"
                )
            }
            // Posting only on change keeps the notification from being rebuilt every 5 s. The !=
            // test relies on NotificationContent's equals.
            if (content != service.lastNotificationContent) {
                try {
                    val notificationManager = service.getSystemService("notification") as NotificationManager
                    // A fixed ID means each post replaces the earlier notification instead of
                    // adding a new one.
                    notificationManager.notify(1017, service.buildNotification(content))
                    // The content is stored only after notify succeeds, so a failed post is tried
                    // again on the next pass.
                    service.lastNotificationContent = content
                    FileLogger.i("KeepAliveService", "\u4fdd\u6d3b\u901a\u77e5\u66f4\u65b0: " + content.title)
                } catch (e: Exception) {
                    FileLogger.w(
                        "KeepAliveService",
                        "\u66f4\u65b0\u4fdd\u6d3b\u901a\u77e5\u5931\u8d25(\u5ffd\u7565): " + e.message
                    )
                }
            }
            // Folding the three flags into one string lets a single comparison catch a change in
            // any of them.
            val stateSummary = "camera=$cameraConnected,activity=$activityAlive,storageLow=$storageLow"
            if (stateSummary != service.lastStateSummary) {
                service.lastStateSummary = stateSummary
                DiagnosticsLog.event(
                    "keepalive_state",
                    "camera" to cameraConnected,
                    "activity" to activityAlive,
                    "storageLow" to storageLow
                )
            }
            service.updateForegroundState(cameraConnected, activityAlive, true, false)
            val now = SystemClock.elapsedRealtime()
            // Integer division rounds down: 125,000 ms since process start gives 2 minutes.
            val uptimeMinutes = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 60000L
            val lastReport = MemoryReporter.lastReportAt.get()
            // A null lastReportAt makes the first pass report at once. After that, reports come at
            // most every 600,000 ms, which is 10 minutes.
            if (lastReport == null || now - lastReport >= 600000L) {
                MemoryReporter.lastReportAt.set(now)
                MemoryReporter.report(uptimeMinutes)
            }
            val checkTime = SystemClock.elapsedRealtime()
            // Example: if both flags first go false at t=1,000,000 ms, idleSince stays 1,000,000
            // until one comes back. The stop happens on the first 5 s poll at or after
            // t=1,600,000.
            idleSince = if (!activityAlive && !cameraConnected) idleSince ?: checkTime else null
            if (idleSince != null && checkTime - idleSince >= 600000L) {
                FileLogger.w(
                    "KeepAliveService",
                    "\u65e0\u4f20\u8f93\u754c\u9762\u4e14\u76f8\u673a\u5df2\u65ad\u5f00\u8d85\u8fc7 600s\uff0c\u4fdd\u6d3b\u670d\u52a1\u81ea\u884c\u9000\u573a"
                )
                // break follows stopSelf so the loop ends on this pass instead of waiting for the
                // scope to be cancelled.
                service.stopSelf()
                break
            }
            delay(5000L)
        }
        return Unit
    }

    private suspend fun bindDevice(): Any? {
        val bindingManager = first as BindingManager
        val code = second as String
        // Only the network call runs on IO. Execution comes back to the caller's context for the
        // state write.
        val result = withContext(Dispatchers.IO) { bindingManager.confirmBinding(code) }
        // Failures leave the state unchanged and report nothing.
        if (result is DataSuccess<*>) {
            (third as MutableState<Any?>).value = result.data
        }
        return Unit
    }

    /**
     * Declared Nothing: collecting status does not end, so this task finishes only by cancellation
     * or exception.
     */
    private suspend fun collectStatus(): Nothing {
        val key = second as String
        val state = third as MutableState<Any?>
        (first as CloudPrintRepository).status.collect { statuses -> state.value = statuses[key] }
    }

    private suspend fun collectPhotoEvents(): Any? {
        // currentPhoto is read once. Later changes to the viewer's photo are not seen, and a null
        // photo ends the task at once.
        val currentPhoto = (first as PhotoViewerState).currentPhoto
        if (currentPhoto != null) {
            val counter = third as MutableIntState
            (second as CameraViewModel).photoEvents
                .filter { it == currentPhoto }
                .collect { counter.intValue += 1 }
        }
        return Unit
    }

    private suspend fun unbindDevice(): Any? {
        val context = second as Context
        val bindingManager = first as BindingManager
        val result = withContext(Dispatchers.IO) { bindingManager.unbind() }
        (third as MutableState<Boolean>).value = false
        when (result) {
            is DataSuccess<*> -> {
                FileLogger.i("SettingsScreen", "\u89e3\u7ed1\u6210\u529f")
                Toast.makeText(context, "\u89e3\u7ed1\u6210\u529f", Toast.LENGTH_SHORT).show()
            }
            is ParseError -> {
                val message = result.message
                FileLogger.e("SettingsScreen", "\u89e3\u7ed1\u5931\u8d25: " + message)
                Toast.makeText(context, "\u89e3\u7ed1\u5931\u8d25: " + message, Toast.LENGTH_LONG).show()
            }
            is ExceptionFailure -> {
                FileLogger.e("SettingsScreen", "\u89e3\u7ed1\u5f02\u5e38: " + result.throwable.message)
                // The user sees a generic message, while the log keeps the throwable's text.
                Toast.makeText(context, "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show()
            }
        }
        return Unit
    }

    private suspend fun collectBackProgress(): Any? {
        var completed = false
        val onBack = second as suspend (Any?) -> Any?
        val progress = (third as OnBackInstance).channel.consumeAsFlow().onCompletion { completed = true }
        onBack(progress)
        // Throws IllegalStateException when onBack returns without having collected the progress
        // flow.
        check(completed) { "You must collect the progress flow" }
        return Unit
    }

    /**
     * Returns the repository's result directly to invoke's caller.
     */
    private suspend fun loadTemplate(): Any? =
        TemplateRepository.load(first as Context, second as String, third as com.google.gson.JsonObject)

    private suspend fun observePager(): Any? {
        val pages = first as State<List<Any?>>
        val pagerState = second as PagerState
        val onPageChanged = third as (Any?) -> Unit
        var lastValue: Any? = null
        // The flow re-runs when the page list or currentPage changes. getOrNull gives null for an
        // index past the end of the list.
        snapshotFlow { pages.value.getOrNull(pagerState.currentPage) }.collect { value ->
            if (value != lastValue) {
                lastValue = value
                onPageChanged(value)
            }
        }
        return Unit
    }

    private suspend fun savePhotoToGallery(): Any? {
        val context = first as Context
        val values = ContentValues()
        // The extension is always replaced with .jpg: "IMG_01.ARW" becomes "IMG_01.jpg", and a
        // name without a dot keeps the whole name plus ".jpg".
        values.put("_display_name", (second as GridPhotoItem).filename.substringBeforeLast('.') + ".jpg")
        values.put("mime_type", "image/jpeg")
        values.put("relative_path", "DCIM/PaimaLink")
        // These are the MediaStore display name, MIME type and relative path columns. A failed
        // insert throws before anything is written.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("\u65e0\u6cd5\u521b\u5efa\u76f8\u518c\u6587\u4ef6")
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(third as ByteArray)
        }
        FileLogger.i("NumberKeyboardPanel", "\u7167\u7247\u4fdd\u5b58\u6210\u529f")
        // The toast is moved to Main because this task may run on a background dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "\u7167\u7247\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show()
        }
        return Unit
    }

    private suspend fun produceTemplates(scope: ProduceStateScope<Any?>): Any? {
        // Sets the produced value once. A thrown exception leaves the state at its initial value.
        scope.value = (second as TemplateCatalogController).loadThumbnail(third as TemplateEntry)
        return Unit
    }

    private suspend fun collectUploadProgress(): Any? {
        val key = second as String
        val state = third as MutableState<Any?>
        (first as UploadQueueManager).progressFlow
            .map { it[key] }
            .collectLatest { state.value = it }
        return Unit
    }

    private suspend fun scheduleEntry(): Any? {
        (first as FrameScheduler).schedule(second as TimelineEntry, (third as Ref.LongRef).element)
        return Unit
    }

    private suspend fun emitFromChannel(scope: CoroutineScope): Any? {
        (second as FlowCollector<Any?>).emitAll((third as ChannelFlow<Any?>).produceImpl(scope))
        return Unit
    }

    private suspend fun runScopedBlock(scope: CoroutineScope): Any? {
        val block = second as suspend CoroutineScope.(FlowCollector<Any?>) -> Unit
        // scope is passed as the block's receiver, so anything the block launches belongs to that
        // scope.
        block(scope, third as FlowCollector<Any?>)
        return Unit
    }

    private suspend fun readWithBudget(): Any? {
        val budgetMillis = (first as CameraSettings).readBudgetMillis()
        val library = second as CameraLibrary
        val block = third as suspend () -> Any?
        val result = withTimeoutOrNull(budgetMillis) { ReadResult(library.read(block)) }
            ?: throw CameraLibraryException("Camera library read budget expired", null)
        return result.value
    }

    private suspend fun processMetadata(scope: SessionScope): Any? {
        (second as CameraSession).metadataCache.process(scope, third as suspend (Any?, Any?) -> Any?)
        return Unit
    }

    private suspend fun collectFromRepository(collector: FlowCollector<Any?>): Any? {
        var emitted = 0
        val repository = second as PhotoRepository
        val token = third as DevicePredicate
        // coroutineScope makes this task return only after every child coroutine started within it
        // has completed.
        coroutineScope {
            repository.collectTo(collector, token) { emitted++ }
        }
        return Unit
    }

    private suspend fun retryUpload(): Any? {
        val record = second as FailedPhotoRecord
        // Returns the upload helper's result to the caller. The retry-queue log prefix is passed
        // as the fourth argument.
        return (first as MediaUploadHelper).upload(
            record.photoPath,
            record.destination,
            third as ByteArray,
            "[\u91cd\u8bd5\u961f\u5217]",
            null
        )
    }

    private suspend fun processCloudQueue(): Any? {
        val manager = third as CloudUploadQueueManager
        while (true) {
            // Only the poll holds the mutex. The upload runs outside it, so other coroutines can
            // enqueue while a task uploads.
            val task = manager.mutex.withLock { manager.queue.poll() }
            if (task == null) {
                FileLogger.i("CloudUploadQueueManager", "\u961f\u5217\u4e3a\u7a7a\uff0c\u5904\u7406\u5b8c\u6210")
                return Unit
            }
            // Tasks are uploaded one after another. The loop ends only when a poll finds the queue
            // empty, and an exception from uploadTask ends it early.
            manager.uploadTask(task)
        }
    }

    private suspend fun persistMetadataCache(): Any? {
        val manager = third as PhotoMetadataCacheManager
        // Both maps are copied under the lock. The slower JSON and file work then runs without
        // blocking cache updates.
        val (metadata, fingerprints) = manager.mutex.withLock {
            manager.metadataCache.snapshot() to manager.fingerprints.toMap()
        }
        try {
            val metadataArray = JSONArray()
            for (entry in metadata.entries) {
                metadataArray.put(entry.value.toJson())
            }
            val fingerprintArray = JSONArray()
            for (fingerprint in fingerprints.values) {
                fingerprintArray.put(fingerprint.toJson())
            }
            val json = JSONObject()
            // The file stores format version 2 and the length of each array next to the array
            // itself.
            json.put("version", 2)
            json.put("metadataCount", metadataArray.length())
            json.put("metadataArray", metadataArray)
            json.put("fingerprintCount", fingerprintArray.length())
            json.put("fingerprintArray", fingerprintArray)
            val content = json.toString()
            // Write to a temp file first, then move it over the cache file
            val tempFile = File(manager.cacheFile().parentFile, manager.cacheFile().name + ".tmp")
            tempFile.writeText(content)
            // A failed rename falls back to copying over the cache file and then deleting the temp
            // file.
            if (!tempFile.renameTo(manager.cacheFile())) {
                tempFile.copyTo(manager.cacheFile(), overwrite = true)
                tempFile.delete()
            }
            FileLogger.i(
                "PhotoMetadataCacheManager",
                "\u2705 \u7f13\u5b58\u5df2\u4fdd\u5b58\u5230\u78c1\u76d8: " + metadataArray.length() +
                    " \u6761\u5143\u6570\u636e, " + fingerprintArray.length() +
                    " \u4e2a\u6307\u7eb9, \u6587\u4ef6\u5927\u5c0f: " + manager.cacheFile().length() / 1024 + "KB"
            )
        } catch (e: Exception) {
            // Errors are only logged and not rethrown, so the caller cannot tell whether the save
            // succeeded.
            FileLogger.e("PhotoMetadataCacheManager", "\u7f13\u5b58\u6301\u4e45\u5316\u5931\u8d25", e)
        }
        return Unit
    }

    private suspend fun readAndForward(): Any? {
        // A null read returns null, and an empty array also returns null, without calling the
        // forwarding block.
        val bytes = (second as suspend () -> ByteArray?).invoke() ?: return null
        val data = bytes.takeIf { it.isNotEmpty() } ?: return null
        (third as suspend (ByteArray) -> Any?).invoke(data)
        // Returns the same non-empty bytes that were forwarded.
        return data
    }

    private suspend fun checkPendingPermission(): Any? {
        val handler = third as UsbConnectionHandler
        // State and pendingPermission are read under one lock so the attempt matches the
        // WAITING_PERMISSION phase.
        val pending = handler.mutex.withLock {
            if (handler.state == ConnectionPhase.WAITING_PERMISSION) handler.pendingPermission else null
        }
        if (pending != null) {
            val attempt = pending.attemptNumber
            val token = pending.token
            val usbManager = handler.context.getSystemService("usb") as UsbManager
            val device = UsbConnectionHandler.findDevice(usbManager, token)
            // When no device matches the token, pendingPermission is left set, so a later check
            // can retry. Likewise when permission is still missing.
            if (device != null) {
                FileLogger.i(
                    "USBConnectionHandler",
                    "\u68c0\u67e5\u7b49\u5f85\u4e2d\u7684\u8bbe\u5907: " + device.deviceName + ", attempt=" + attempt
                )
                if (UsbConnectionHandler.hasPermission(usbManager, device)) {
                    FileLogger.i(
                        "USBConnectionHandler",
                        "\u6743\u9650\u5df2\u6388\u4e88\uff0c\u73b0\u5728\u8fde\u63a5\u8bbe\u5907"
                    )
                    // pendingPermission is cleared before the connect is launched, so a later check
                    // does not start a second connect for the same attempt.
                    handler.mutex.withLock { handler.pendingPermission = null }
                    // The new attempt keeps the original request time and the token's generation,
                    // and names itself as coming from a permission check.
                    val request = ConnectAttempt(token.generation, "permission_check", pending.requestedAtMs)
                    // The connect is launched in the handler's scope and not awaited, so this
                    // check returns right away.
                    handler.scope.launch(Dispatchers.IO) { handler.connect(device, request.source, request, token.generation, true) }
                } else {
                    FileLogger.i("USBConnectionHandler", "\u6743\u9650\u4ecd\u672a\u6388\u4e88")
                }
            }
        }
        return Unit
    }

    private suspend fun downloadApk(): Any? {
        val updateManager = first as UpdateManager
        val appContext = updateManager.context
        val downloadState = updateManager.downloadState
        try {
            // The finally block always undoes these three setup steps, whichever path the download
            // takes.
            BackgroundWork.begin()
            updateManager.logMemorySnapshot("apk_download_start")
            DownloadKeepAliveService.start(appContext)
            FileLogger.i(
                "UpdateManager",
                "\u4f7f\u7528 OkHttp \u76f4\u63a5\u8bf7\u6c42\uff08\u7ed5\u8fc7 Retrofit \u7f13\u51b2\uff09..."
            )
            val client = NetworkHolder.okHttpClient.value as okhttp3.OkHttpClient
            val request = Request.Builder().url(second as String).build()
            // execute() blocks the current thread until the response headers arrive.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                val errorMessage = "\u4e0b\u8f7d\u5931\u8d25: " + response.code + " - " + response.message
                // The response is closed on each failure path here. On success the body is handed
                // to updateManager.downloadApk instead.
                response.close()
                FileLogger.e("UpdateManager", errorMessage)
                val state = DownloadError(errorMessage)
                downloadState.value = state
                return state
            }
            val body = response.body
            if (body == null) {
                FileLogger.e("UpdateManager", "\u4e0b\u8f7d\u54cd\u5e94\u4f53\u4e3a\u7a7a")
                response.close()
                val state = DownloadError("\u4e0b\u8f7d\u54cd\u5e94\u4e3a\u7a7a")
                downloadState.value = state
                return state
            }
            FileLogger.i("UpdateManager", "\u54cd\u5e94\u6210\u529f\uff0c\u5f00\u59cb\u6d41\u5f0f\u4e0b\u8f7d")
            // A null result means the APK could not be saved.
            val result = updateManager.downloadApk(body, third as String)
            if (result != null) {
                FileLogger.i("UpdateManager", "APK\u4e0b\u8f7d\u6210\u529f: " + result.absolutePath)
                val state = DownloadComplete(result.absolutePath)
                downloadState.value = state
                return state
            }
            FileLogger.e("UpdateManager", "\u4fdd\u5b58APK\u5931\u8d25")
            val state = DownloadError("\u4fdd\u5b58APK\u5931\u8d25")
            downloadState.value = state
            return state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val errorMessage = "\u4e0b\u8f7d\u5f02\u5e38: " + e.message
            FileLogger.e("UpdateManager", errorMessage, e)
            val state = DownloadError(errorMessage)
            // Each non-cancelled path sets downloadState and returns that same state object.
            downloadState.value = state
            return state
        } finally {
            DownloadKeepAliveService.stop(appContext)
            BackgroundWork.end()
            updateManager.logMemorySnapshot("apk_download_finished")
        }
    }

    private suspend fun runUploadQueue(): Any? {
        val queue = third as UploadQueueManager
        FileLogger.i("UploadQueueManager", "\u961f\u5217\u5904\u7406\u534f\u7a0b\u5df2\u542f\u52a8")
        // Runs until isActive() turns false. It checks again every 500 ms while paused, busy,
        // offline, uploading or empty.
        while (true) {
            if (!queue.isActive()) {
                return Unit
            }
            if (!queue.isUploading && !queue.isPaused && !queue.phoneBusy && queue.isOnline()) {
                // Only the poll holds queueMutex. No delay follows startUpload, so the next pass's
                // isUploading check is what gates the next task.
                val task = queue.queueMutex.withLock { queue.pendingQueue.poll() }
                if (task == null) {
                    delay(500L)
                } else {
                    queue.startUpload(task)
                }
            } else {
                delay(500L)
            }
        }
    }

    private suspend fun disconnectMtp(): Any? {
        val manager = third as MtpDeviceManager
        try {
            manager.openMutex.withLock {
                // The close and the reset happen under openMutex, so they cannot interleave with
                // code that opens the device under the same mutex. If close throws, device stays
                // assigned and only the error is logged.
                manager.device?.close()
                manager.device = null
            }
            FileLogger.i("MTPDeviceManager", "MTP \u8bbe\u5907\u5df2\u65ad\u5f00")
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "\u65ad\u5f00 MTP \u8bbe\u5907\u5931\u8d25", e)
        }
        return Unit
    }

    private suspend fun runInOperationScope(scope: CoroutineScope): Any? {
        val operationQueue = second as MtpOperationQueue
        // activeScope is published only while the block runs, and the finally block clears it on
        // every exit.
        operationQueue.activeScope = scope
        try {
            (third as suspend (CoroutineScope) -> Nothing).invoke(scope)
        } finally {
            operationQueue.activeScope = null
        }
    }

    private suspend fun runWithLock(): Any? {
        val block = third as suspend CoroutineScope.() -> Any?
        MtpOperationQueue.operationMutex.withLock {
            // The global operation mutex is held until every child launched by the block has
            // finished. The block's result is discarded and Unit is returned.
            coroutineScope(block)
        }
        return Unit
    }

    private suspend fun runCameraGuarded(scope: CoroutineScope): Any? {
        val token = second as DevicePredicate?
        val currentJob = checkNotNull(scope.coroutineContext[Job])
        // Cancel this work when the camera session it belongs to ends
        val handle = token?.job?.invokeOnCompletion { currentJob.cancel() }
        try {
            // Throws at once if this coroutine was already cancelled, before any camera work
            // starts.
            scope.coroutineContext.ensureActive()
            // A token whose test fails raises CancellationException, so a camera switch looks like
            // cancellation to callers.
            if (token != null && !token.test()) {
                throw CancellationException("\u76f8\u673a\u5df2\u5207\u6362")
            }
            return (third as suspend () -> Any?).invoke()
        } finally {
            // Disposing the handle keeps the completion handler from cancelling this job after the
            // call has already returned.
            handle?.dispose()
        }
    }

    /**
     * Reached for any label outside 0 to 28.
     */
    private suspend fun syncPhotos(): Any? {
        val syncer = first as PhotoSyncer
        // sync resets isSyncing itself, also when it throws.
        syncer.sync(second as SyncRequest, third as SyncTarget)
        return Unit
    }
}
