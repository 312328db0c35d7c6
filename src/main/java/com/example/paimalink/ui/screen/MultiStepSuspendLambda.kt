/*
 * Runs one of several unrelated suspend operations chosen by stepKind, and each branch casts
 * receiver and argument to its own types. If stepKind does not match the captured values, the cast
 * fails with a ClassCastException. The branches cover photo cache loading, flow emission, camera
 * thumbnail and data reads, log upload with a timeout, save-target and USB mode handling, gallery
 * and session requests, and upload task cancellation. Run returns whatever the chosen branch
 * yields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.paimalink.ui.screen

import android.content.Context
import app.camera.cache.GridPhotoItem
import app.camera.cache.CameraPhotoKey
import app.camera.session.ObjectInfo
import app.camera.session.ObjectDataReader
import app.camera.session.SaveTargetController
import app.camera.session.SonyCameraManager
import app.camera.sony.LibraryObject
import app.camera.sony.isConvertibleImage
import app.camera.session.LumixTarget
import app.camera.sony.ReadMode
import app.camera.sony.UsbMode
import app.camera2.MtpSession
import app.camera2.ResultSetter
import app.camera2.SonyContentSource
import app.camera3.CameraEventUseCase
import app.camera3.PhoneGalleryManager
import app.camera3.UploadQueueManager
import app.camera.PhotoInfo
import app.transfer3.PhotoCacheManager
import app.photo.util.EnhancedCrashHandler
import app.photo.util.StopPolicy
import app.transfer2.TransferV2Client
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.IOException

// Runs one of several suspend steps, selected by stepKind, on the captured receiver and argument.
internal class MultiStepSuspendLambda(private val stepKind: Int, private val receiver: Any?, private val argument: Any?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? {
        return when (stepKind) {
        // Photo data that is already loaded returns true at once; otherwise the load runs on the
        // IO dispatcher, and its result must be a Boolean.
        0 -> {
            val photo = receiver as GridPhotoItem
            if (photo.photoData != null) {
                true
            } else {
                withContext(Dispatchers.IO) {
                    (LoadFileCoroutine(argument as PhotoCacheManager, photo, null, 2) as suspend CoroutineScope.() -> Any?)(this)
                } as Boolean
            }
        }
        // Emits the held element, then clears the ref so the value is not kept after emission.
        1 -> {
            val collector = receiver as FlowCollector<Any?>
            val itemsRef = argument as Ref.ObjectRef<Any?>
            // A value stored as the flow's null surrogate is emitted as null
            val value = if (itemsRef.element === kotlinx.coroutines.flow.internal.NULL) null else itemsRef.element
            collector.emit(value)
            itemsRef.element = null
            Unit
        }
        // Thumbnail data is loaded only for a known, convertible item; an unknown key or any other
        // item type yields null.
        2 -> {
            val source = receiver as SonyContentSource
            val info = source.findItemInfo(argument as CameraPhotoKey)
            if (info != null && info.isConvertibleImage()) {
                (source.protocol as SonyCameraManager).loadObjectData(info, ReadMode.THUMBNAIL)
            } else {
                null
            }
        }
        3 -> (receiver as MtpSession).host.loadThumbnail(argument as PhotoInfo)
        // A timeout and a StopPolicy result both become an IOException naming the file; any other
        // upload result is returned.
        4 -> {
            val file = receiver as File
            // A timeout counts as a retryable failure
            val result = withTimeoutOrNull(30000L) {
                (argument as EnhancedCrashHandler).uploadLogFile(file)
            } ?: StopPolicy.instance
            if (result is StopPolicy) {
                throw IOException("上传可重试失败/超时: ${file.name}")
            }
            result
        }
        5 -> {
            val saveTargetController = receiver as SaveTargetController
            val confirmedTarget = argument as LumixTarget
            saveTargetController.sendSaveTarget(confirmedTarget.code)
        }
        6 -> (receiver as SonyCameraManager).probeBufferState(ResultSetter(argument as Ref.ObjectRef<Any?>, 2))
        7 -> {
            val manager = receiver as SonyCameraManager
            val info = argument as LibraryObject
            val key = manager.buildThumbnailKey(info)
            // The key from buildThumbnailKey is used for the cache lookup, and an ObjectDataReader
            // for this object is passed as the loader.
            manager.requestCache.getOrLoad(key, ObjectDataReader(manager, info, 1)::invoke)
        }
        // Mode switching is tried only when the mode is not already PTP. If switchMode returns
        // false, the exception is thrown and the argument block never runs.
        8 -> {
            val manager = receiver as SonyCameraManager
            if (manager.subModeController.mode != UsbMode.PTP && !manager.switchMode(false, false)) {
                throw IllegalStateException("Sony capture path could not restore confirmed PTP mode")
            }
            (argument as suspend () -> Any?).invoke()
        }
        9 -> (receiver as CameraEventUseCase).fetchCachedBytes(argument as GridPhotoItem, null)
        10 -> (receiver as PhoneGalleryManager).apiService.getPhoneGallery(argument as String)
        11 -> {
            val context = receiver as Context
            val sessionId = argument as String
            val applicationContext = context.applicationContext
            TransferV2Client.refreshSession(applicationContext, sessionId)
        }
        else -> {
            // Any stepKind outside 0 to 11 lands here. Only the first task with a matching id is
            // cancelled, and an unknown id does nothing.
            val manager = receiver as UploadQueueManager
            val taskId = argument as String
            manager.tasks.firstOrNull { it.id == taskId }?.let {
                manager.cancelTasks(listOf(it), false)
            }
            Unit
        }
    }
    }
}
