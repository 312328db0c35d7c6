/*
 * Packs three click actions into one () -> Unit object that can be handed straight to an onClick
 * parameter. Each public constructor fixes kind and spreads its arguments over the eight generic
 * slots in its own order. invoke casts the slots back by kind: 0 writes a grid photo into the
 * cache, 1 packs and uploads logs, and any other kind requests a photo-list refresh. Kinds 0 and 1
 * launch coroutines and clear their busy flag in finally; the refresh kind only sets a flag and
 * bumps a counter.
 */
package com.example.paimalink.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import app.camera.cache.GridPhotoItem
import app.camera.UsbCameraSession as CameraController
import com.example.paimalink.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui.transfer.toTransferPhoto
import app.camera.CoroutineTasks
import app.photo.util.ErrorResult
import app.photo.util.ExceptionResult
import app.photo.util.MessageSuccess
import app.transfer3.PhotoCacheManager
import app.camera.session.SonyCameraManager

/**
 * 导入、打包上传与刷新相关的点击回调，按 kind 区分三种行为。
 */
class ImportActionHandler private constructor(
    val kind: Int,
    val owner: Any?,
    val subject: Any?,
    val busyState: MutableState<*>,
    val primaryState: MutableState<*>,
    val secondaryState: MutableState<*>,
    val extra: Any?,
    val payload: Any?
) : () -> Unit {

    /**
     * Refresh action (kind 2): owner=controller, subject=connectionState, busyState=loadingState,
     * primary=pendingState, secondary=lockedState, extra=refreshingState, payload=refreshCounter.
     * The else branch of invoke casts the slots in exactly this order.
     */
    constructor(
        controller: CameraController,
        connectionState: State<String>,
        loadingState: MutableState<Boolean>,
        pendingState: MutableState<Boolean>,
        lockedState: MutableState<Boolean>,
        refreshingState: MutableState<Boolean>,
        refreshCounter: MutableIntState
    ) : this(2, controller, connectionState, loadingState, pendingState, lockedState, refreshingState, refreshCounter)

    /**
     * Log-upload action (kind 1): statusState goes into subject and context into extra.
     * uploadingState, nameState and pathState fill busyState, primaryState and secondaryState.
     */
    constructor(
        activity: MainActivity,
        uploadingState: MutableState<Boolean>,
        nameState: MutableState<String>,
        pathState: MutableState<String?>,
        statusState: MutableState<String>,
        context: Context,
        resultState: MutableState<*>
    ) : this(1, activity, statusState, uploadingState, nameState, pathState, context, resultState)

    /**
     * Cache-write action (kind 0): name sits in subject, source in extra and item in payload.
     * statusState receives the stored flag and resultState receives the file.
     */
    constructor(
        scope: CoroutineScope,
        name: String,
        source: PhotoCacheManager,
        item: GridPhotoItem,
        busyState: MutableState<*>,
        statusState: MutableState<*>,
        resultState: MutableState<*>
    ) : this(0, scope, name, busyState, statusState, resultState, source, item)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            0 -> {
                val scope = owner as CoroutineScope
                val name = subject as String
                val source = extra as PhotoCacheManager
                val item = payload as GridPhotoItem
                // Writes the item's bytes into the cache under name; busyState is true while it runs,
                // statusState gets whether it was stored and resultState the cached file.
                scope.launch {
                    (busyState as MutableState<Boolean>).value = true
                    // The try/finally resets busyState even when the write throws or the coroutine
                    // is cancelled, so the UI does not stay in the busy state.
                    try {
                        val data = item.photoData
                        // A null photoData skips the write: file is null, so statusState becomes
                        // false and resultState becomes null.
                        val file = if (data == null) null else withContext(Dispatchers.IO) {
                            source.writeFullImage(name, data) { item.toTransferPhoto() }
                        }
                        (primaryState as MutableState<Any?>).value = file != null
                        (secondaryState as MutableState<Any?>).value = file
                    } finally {
                        busyState.value = false
                    }
                }
            }
            1 -> {
                val activity = owner as MainActivity
                val uploadingState = busyState as MutableState<Boolean>
                val nameState = primaryState as State<String>
                val pathState = secondaryState as State<String?>
                val statusState = subject as MutableState<String>
                val context = extra as Context
                // A tap does nothing, not even a status update, while uploadingState is true, the
                // name is blank or the path is null, so repeated taps cannot start a second
                // upload.
                if (!uploadingState.value && nameState.value.isNotBlank() && pathState.value != null) {
                    uploadingState.value = true
                    statusState.value = "正在打包上传..."
                    // Packs the chosen day's logs and uploads them; the dialog's status line shows the result.
                    activity.lifecycleScope.launch {
                        try {
                            // Result types other than the three handled ones set an empty status
                            // line.
                            statusState.value = when (val result = CoroutineTasks().uploadLogs(context, nameState.value, pathState.value!!)) {
                                is MessageSuccess -> "上传成功: ${result.message}"
                                is ErrorResult -> "上传失败: ${result.message}"
                                is ExceptionResult -> "上传失败: ${result.throwable.message}"
                                else -> ""
                            }
                        } finally {
                            uploadingState.value = false
                        }
                    }
                }
            }
            else -> {
                val controller = owner as CameraController
                val connectionState = subject as State<String?>
                val loadingState = busyState as MutableState<Boolean>
                val pendingState = primaryState as State<Boolean>
                val lockedState = secondaryState as State<Boolean>
                val refreshingState = extra as State<Boolean>
                val refreshCounter = payload as MutableIntState
                // All five conditions must hold. The connection label must equal the connected
                // text, and loading, pending, locked and refreshing must all be false; otherwise
                // the tap is ignored.
                if (connectionState.value == "已连接" &&
                    !loadingState.value && !pendingState.value && !lockedState.value && !refreshingState.value) {
                    loadingState.value = true
                    // Sony 相机需要先清空已加载的列表再重新加载
                    val sonyManager = controller.activeSession as? SonyCameraManager
                    // For a Sony session, the items already loaded and their count are reset
                    // before the refresh. Other session types keep theirs.
                    if (sonyManager != null) {
                        sonyManager.loadedItems.clear()
                        sonyManager.loadedCount = 0
                    }
                    // Incrementing the counter is this branch's only refresh signal. loadingState
                    // was set to true above, and nothing in invoke clears it.
                    refreshCounter.intValue = refreshCounter.intValue + 1
                }
            }
        }
    }
}
