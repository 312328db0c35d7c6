/*
 * Gathers static helpers for photo transfer. EXIF checks decide whether a photo byte stream counts
 * as valid. A classifier explains a lost USB connection from a snapshot of the attached devices. A
 * start-up cleanup cancels live upload managers before it wipes the persisted queue records and
 * local storage. The class itself only re-sends photo bytes as a multipart POST, and the getters
 * at the end build each context singleton at most once, under the companion's lock, from the
 * application context.
 */
package app.camera3

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.exifinterface.media.ExifInterface
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import app.transfer2.TaskCleanup
import kotlinx.coroutines.sync.withLock
import storage.LocalStorageCleaner

class MediaUploadHelper private constructor() {
    /** Sends a kept photo again to the LAN PC at [destination] under [photoPath]'s file name; [tag] marks the log line. */
    suspend fun upload(photoPath: String, destination: String, bytes: ByteArray, tag: String, onProgress: ((Float) -> Unit)?): Boolean =
        withContext(Dispatchers.IO) {
            // Only the path's file name is used, as the multipart file name; the bytes come from
            // the caller, not from disk.
            val name = File(photoPath).name
            val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", name, bytes.toRequestBody("image/jpeg".toMediaType())).build()
            // The request is plain HTTP to port 18888, with destination used as the host.
            val request = okhttp3.Request.Builder().url("http://$destination:18888/upload_photo").post(body).build()
            // A new client is built for each call, use closes the response, and any exception,
            // such as a connection failure, becomes false.
            val ok = runCatching { okhttp3.OkHttpClient().newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
            FileLogger.i("MediaUploadHelper", "$tag 重新上传 $name 到 $destination: ${if (ok) "成功" else "失败"}")
            // Progress is reported only once, as 1f, and only on success; a failure never calls
            // onProgress.
            if (ok) onProgress?.invoke(1f)
            ok
        }

    companion object {

        /**
         * Null, blank, all-zero (for example " 0000 "), "unknown" and "n/a" in any letter case all
         * normalize to an empty string, which callers treat as no serial; any other value comes
         * back trimmed.
         */
        fun normalizeSerialNumber(serial: String?): String {
            val trimmed = serial?.trim().orEmpty()
            if (trimmed.all { it == '0' } || trimmed.equals("unknown", ignoreCase = true) || trimmed.equals("n/a", ignoreCase = true)) {
                return ""
            }
            return trimmed
        }


        fun hasValidImageUniqueId(reader: ExifInterface): Boolean {
            val uniqueId = reader.getAttribute("ImageUniqueID")?.trim().orEmpty()
            // The id must first match the shared hex pattern; a missing attribute becomes an empty
            // string and goes through the same check.
            if (!SonyBufferReplay.HEX_ID_PATTERN.matches(uniqueId)) return false
            // An id made of a single repeated character is treated as a placeholder
            return uniqueId.lowercase().toSet().size > 1
        }


        /**
         * Any failure to read EXIF from the stream counts as invalid instead of throwing.
         */
        fun isValidImageStream(inputStream: InputStream): Boolean = runCatching {
            hasValidImageUniqueId(ExifInterface(inputStream))
        }.getOrDefault(false)


        fun isValidPhoto(
            inputStream: ByteArrayInputStream,
            allowMissingSerialNumber: Boolean,
            allowMissingCaptureTime: Boolean
        ): Boolean = runCatching {
            val reader = ExifInterface(inputStream)
            // A usable unique id is enough on its own; the serial and capture-time rules apply
            // only when there is none.
            if (hasValidImageUniqueId(reader)) {
                true
            } else {
                val serial = normalizeSerialNumber(reader.getAttribute("BodySerialNumber"))
                val captureTimeText = reader.getAttribute("DateTimeOriginal")
                // Each missing field can be waived by its flag. A capture time that is present but
                // doesn't parse with the EXIF format throws, and runCatching turns that into
                // false. With both flags true, any photo whose EXIF can be read passes.
                val hasValidSerial = serial.isNotEmpty()
                (allowMissingSerialNumber || hasValidSerial) &&
                    (allowMissingCaptureTime ||
                        (captureTimeText != null && LocalDateTime.parse(captureTimeText, SonyBufferReplay.EXIF_DATE_FORMAT).year > 0))
            }
        }.getOrDefault(false)


        /**
         * Groups HTTP 404 and 405 into one check.
         */
        fun isNotFoundOrMethodNotAllowed(statusCode: Int): Boolean = statusCode == 404 || statusCode == 405


        // Compares the lost device with the devices currently attached to explain why the transport ended
        fun diagnoseUsbDisconnect(
            usbManager: UsbManager,
            source: UsbTrigger,
            device: UsbDevice
        ): UsbDisconnectReport {
            // The timestamp is taken before the device list is read, so it marks when diagnosis
            // began.
            val timestampMs = System.currentTimeMillis()
            val snapshotResult = runCatching {
                // Permission is queried for each attached device separately; if that query throws,
                // hasPermission is null rather than false, so the permission-lost branch below
                // never picks it.
                usbManager.deviceList.values.map { attached ->
                    UsbDeviceSnapshot(
                        attached.deviceName,
                        attached.vendorId,
                        attached.productId,
                        runCatching { usbManager.hasPermission(attached) }.getOrNull()
                    )
                }.sortedBy { it.deviceName }
            }
            // If listing the devices fails, the snapshot list is empty and only the error text is
            // kept.
            val snapshots = snapshotResult.getOrDefault(emptyList())
            val deviceName = device.deviceName
            val vendorId = device.vendorId
            val productId = device.productId
            val snapshotError = snapshotResult.exceptionOrNull()?.let { "${it::class.simpleName}:${it.message}" }
            // A match needs the same device name and the same vendor and product ids, while
            // sameIdDeviceNames needs only the ids, which is what the re-enumerated case relies
            // on.
            val match = snapshots.firstOrNull {
                it.deviceName == deviceName && it.vendorId == vendorId && it.productId == productId
            }
            val sameIdDeviceNames = snapshots
                .filter { it.vendorId == vendorId && it.productId == productId }
                .map { it.deviceName }
            // The first branch that holds wins, and a failed snapshot outranks every other case.
            // For example, a device still present when the trigger is SYSTEM_DETACHED gives
            // DETACH_BROADCAST_DEVICE_STILL_PRESENT even if its permission is gone.
            val cause = when {
                snapshotError != null -> UsbDisconnectCause.SNAPSHOT_UNAVAILABLE
                match != null && source == UsbTrigger.SYSTEM_DETACHED -> UsbDisconnectCause.DETACH_BROADCAST_DEVICE_STILL_PRESENT
                match != null && match.hasPermission == false -> UsbDisconnectCause.TRANSPORT_FAILURE_PERMISSION_LOST
                match != null -> UsbDisconnectCause.TRANSPORT_FAILURE_DEVICE_PRESENT
                sameIdDeviceNames.isNotEmpty() -> UsbDisconnectCause.OS_DEVICE_REENUMERATED
                source == UsbTrigger.SYSTEM_DETACHED -> UsbDisconnectCause.OS_DEVICE_REMOVED
                else -> UsbDisconnectCause.TRANSPORT_FAILURE_DEVICE_ABSENT
            }
            return UsbDisconnectReport(
                source,
                cause,
                timestampMs,
                deviceName,
                vendorId,
                productId,
                match != null,
                match?.hasPermission,
                sameIdDeviceNames,
                snapshots,
                snapshotError
            )
        }


        /**
         * The constructor call is only a factory handed to ImportLockToken.getOrCreate, so whether
         * a new manager is built depends on that call. When the argument is omitted, the default
         * scope is created before getOrCreate runs.
         */
        fun createUploadQueueManager(
            context: Context,
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
            scope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher),
            queuePrefsKey: String = "upload_queue",
            manager: PhotoUploadManager,
            monitor: CacheCard? = null
        ): UploadQueueManager = ImportLockToken.getOrCreate {
            UploadQueueManager(context, ioDispatcher, scope, queuePrefsKey, manager, monitor)
        }


        // Clears every persisted upload queue and all active managers; returns the larger of the persisted and in-memory task counts
        suspend fun clearUploadQueue(context: Context): Int {

            // Queue names come from the prefs XML files on disk: the fixed local queue plus every
            // upload_queue_cloud_ file. If the directory can't be listed, only the local queue is
            // handled.
            val dataDir = context.applicationInfo.dataDir
            val sharedPrefsDir = File(dataDir, "shared_prefs")
            val allNames = sharedPrefsDir.list() ?: emptyArray()
            val queueNames = listOf("upload_queue") + allNames
                .filter { it.startsWith("upload_queue_cloud_") && it.endsWith(".xml") }
                .map { it.removeSuffix(".xml") }

            val prefsByName = queueNames.associateWith { name ->
                context.getSharedPreferences(name, Context.MODE_PRIVATE)
            }
            val taskListType = object : TypeToken<List<UploadTaskRecord>>() {}.type
            // Missing or unreadable JSON for a queue counts as zero tasks instead of stopping the
            // cleanup.
            val allTasksByName = prefsByName.mapValues { (_, prefs) ->
                runCatching {
                    Gson().fromJson<List<UploadTaskRecord>>(prefs.getString("all_tasks", null), taskListType)
                }.getOrNull() ?: emptyList()
            }
            val total = allTasksByName.values.sumOf { it.size }

            // The registry is copied under its lock, so each manager is then cancelled without
            // holding that lock.
            val managers = synchronized(UploadQueueManager.instances) {
                UploadQueueManager.instances.toSet()
            }
            var clearedInMemory = 0
            for (manager in managers) {
                // Cancelling runs under each manager's own queue mutex, with the snapshot taken
                // inside the lock.
                clearedInMemory += manager.queueMutex.withLock { manager.cancelTasks(manager.snapshot(), false) }
                // Throwing here leaves every persisted record untouched, although in-memory tasks
                // already cleared stay cleared.
                // Tasks still listed are those whose cancel record could not be written.
                if (manager.snapshot().toSet().isNotEmpty()) {
                    throw IllegalStateException("传输取消意图尚未保存，请稍后重试清理")
                }
            }

            // Only the local queue's tasks that are not yet uploaded go to TaskCleanup; the cloud
            // queues are only wiped from prefs below.
            val localTasks = allTasksByName["upload_queue"] ?: emptyList()
            val pendingTasks = localTasks.filter { it.status != UploadStatus.UPLOADED }
            if (pendingTasks.isNotEmpty()) {
                val pendingIds = pendingTasks.map { it.id }
                withContext(Dispatchers.IO) {
                    TaskCleanup(context, pendingIds, false).run()
                }
            }

            // commit writes synchronously, so a failure is seen here. A failed queue throws after
            // earlier queues were already cleared, and local storage is then left as it was.
            prefsByName.values.forEach { prefs ->
                val op = prefs.edit().remove("all_tasks").remove("pending_tasks").commit()
                if (!op) throw IllegalStateException("上传队列持久化记录删除失败")
            }

            withContext(Dispatchers.IO) {
                LocalStorageCleaner.clear(context)
            }

            // For example, 5 persisted tasks and 3 cancelled in memory report 5, not 8.
            val clearedCount = maxOf(total, clearedInMemory)
            FileLogger.i("UploadQueueManager", "启动清理已清空上传队列: $clearedCount 个任务")
            return clearedCount
        }


        /**
         * The unlocked read returns an existing instance, and the second read inside the lock
         * keeps two threads from both building one. All four getters lock the same companion
         * object.
         */
        fun getContextService(context: Context): ContextService =
            ContextService.instance ?: synchronized(this) {
                ContextService.instance
                    ?: ContextService(context.applicationContext).also { ContextService.instance = it }
            }


        fun getContextStore(context: Context): ContextStore =
            ContextStore.instance ?: synchronized(this) {
                ContextStore.instance
                    ?: ContextStore(context.applicationContext).also { ContextStore.instance = it }
            }


        fun getContextManager(context: Context): ContextManager =
            ContextManager.instance ?: synchronized(this) {
                ContextManager.instance
                    ?: ContextManager(context.applicationContext).also { ContextManager.instance = it }
            }


        /**
         * The secondary store is a separate instance from getContextStore's and is built from a
         * ContextSource rather than directly from the context.
         */
        fun getSecondaryContextStore(context: Context): ContextStore =
            ContextStore.secondaryInstance ?: synchronized(this) {
                ContextStore.secondaryInstance
                    ?: ContextStore(ContextSource(context.applicationContext, 1)).also { ContextStore.secondaryInstance = it }
            }
    }
}
