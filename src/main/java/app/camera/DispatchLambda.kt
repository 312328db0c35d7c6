/*
 * Packs many small callbacks into one class: the constructor stores an integer selector and two
 * untyped arguments, and invoke() branches on the selector, casts both arguments to the types that
 * branch expects, and runs it. Most branches pass a value to a caller-supplied callback, write a
 * Compose MutableState, or compute a Boolean or String. Each branch that has only side effects
 * returns Unit. A wrong pairing of id and argument types is not caught at construction; it fails
 * with ClassCastException when invoked. The secondary constructor swaps the argument order and
 * puts the session into p2.
 */
package app.camera

import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import app.booth.BoothOption
import app.booth.PrintBoothViewModel
import app.camera.cache.CameraPhotoKey
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.session.LumixCameraSession
import app.camera.session.SonyCameraManager
import app.camera3.PhotoUploadManager
import app.camera3.TransferListener
import app.camera3.UpdateManager
import app.camera3.UsbConnectionHandler
import androidx.compose.ui.unit.IntSize
import app.regiondecoder.AndroidRegionDecoder
import com.github.panpf.zoomimage.subsampling.DecoderOptions
import com.github.panpf.zoomimage.subsampling.ExifOrientation
import okio.buffer
import coil.compose.AsyncImagePainter
import com.github.panpf.zoomimage.subsampling.SubsamplingImageGenerateResult
import com.github.panpf.zoomimage.subsampling.TileGrid
import com.github.panpf.zoomimage.subsampling.internal.TileManager
import app.download.DownloadComplete
import app.download.Idle
import app.download.Paused
import app.imageloader.PhotoCacheFetcher
import app.ui.transfer.PickResult
import app.ui.transfer.Template
import app.pages.PrivaRioViewModel2
import app.photo.util.ConnectivityCallback
import app.photo.util.PhotoUtils
import app.transfer2.TemplateChoice
import app.transfer3.CoroutineBlock
import app.transfer3.PtpUtils
import app.transfer3.TransferViewModelFactory
import com.example.paimalink.TransferActivity
import com.example.paimalink.model.VersionCheckResponse
import com.example.paimalink.ui.screen.VisibleHourSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 合并的处理逻辑类，通过 [id] 进行分发
 */
class DispatchLambda(
    val id: Int,
    val p1: Any?,
    val p2: Any?
) : () -> Any? {

    /**
     * Takes the session first but stores it as p2, which is where branches 0, 1, 20 and 27 read
     * their UsbCameraSession from.
     */
    constructor(session: UsbCameraSession, p1: Any?, id: Int) : this(id, p1, session)

    /**
     * p1 and p2 are cast afresh on every call and nothing is cached between calls, so one instance
     * can be invoked repeatedly.
     */
    override fun invoke(): Any? {
        return when (id) {
            0 -> {
                // Reads activeSession at call time rather than at construction, so the answer
                // follows whichever session is current when invoked.
                val service = p1 as CameraReadSession
                val vm = p2 as UsbCameraSession
                service.isCurrent(vm.activeSession)
            }

            // 逻辑 1: 检查设备是否存在
            1 -> {
                val device = p1 as UsbDevice
                val vm = p2 as UsbCameraSession
                // Matches by deviceName rather than by object identity, so a UsbDevice object from
                // an earlier attach still counts if a device with the same name is listed; the !!
                // throws NullPointerException when usbManager is null.
                vm.usbManager!!.deviceList.values.any { it.deviceName == device.deviceName }
            }
            2 -> {
                // The cast to a one-argument lambda is unchecked, so a callback expecting another
                // type only fails when it uses the timestamp.
                val callback = p1 as (Any?) -> Any?
                callback.invoke((p2 as VisibleHourSection).hourTimestamp)
                Unit
            }
            3 -> {
                val value = p1 as Int?
                val callback = p2 as (Any?) -> Any?
                if (value != null) {
                    // A null value skips the callback entirely; the callback is never invoked with
                    // null here.
                    callback.invoke(value)
                }
                Unit
            }
            4 -> {
                val result = p1 as PickResult?
                val callback = p2 as (Any?) -> Any?
                if (result != null) {
                    // 非成功结果时回调 null
                    val template = (result as? Template)?.entry
                    // A null result calls nothing; a Template whose entry is null also yields
                    // null, and only a Template with an entry produces a TemplateChoice.
                    callback.invoke(
                        template?.let {
                            TemplateChoice(
                                templateId = it.templateId,
                                revision = it.revision,
                                name = it.name,
                                frameCount = it.frameCount
                            )
                        }
                    )
                }
                Unit
            }
            5 -> {
                val callback = p1 as (Any?) -> Any?
                val items = p2 as MutableState<Set<*>>
                // An empty set is never forwarded, so the callback only ever receives a non-empty
                // selection, and it receives the state's current set object itself.
                if (items.value.isNotEmpty()) {
                    callback.invoke(items.value)
                }
                Unit
            }
            6 -> {
                val storages = p1 as List<StorageInfo>
                val state = p2 as MutableState<Set<Int>>
                // Replaces the selection with every listed storage id; duplicates collapse and an
                // empty list clears it. Example: ids 1, 2, 2 give {1, 2}.
                state.value = storages.map { it.storageId }.toSet()
                Unit
            }
            7 -> {
                val storage = p1 as StorageInfo
                val state = p2 as MutableState<Set<Int>>
                // 处理切换逻辑
                state.value = if (state.value.contains(storage.storageId)) {
                    // Assigns a new set instead of mutating the old one, so the state holds a
                    // fresh value after each toggle. Example: {1, 2} toggled with 2 becomes {1};
                    // toggled with 3 it becomes {1, 2, 3}.
                    state.value - storage.storageId
                } else {
                    state.value + storage.storageId
                }
                Unit
            }
            8 -> {
                val resp = p1 as VersionCheckResponse
                // The callback runs only when forceUpdate is false; a forced update invokes
                // nothing here.
                val onShow = p2 as () -> Any?
                if (!resp.forceUpdate) onShow.invoke()
                Unit
            }
            9 -> {
                val callback = p1 as (Any?) -> Any?
                callback.invoke((p2 as DownloadComplete).label)
                Unit
            }
            10 -> {
                val item = p1 as GridPhotoItem?
                val onOpenPreview = p2 as (Any?) -> Any?
                if (item != null) {
                    onOpenPreview.invoke(item)
                }
                Unit
            }
            11 -> {
                val vm = p1 as PrivaRioViewModel2
                val state = p2 as MutableState<Boolean>
                // Only a false result from reset() writes the flag; a true result leaves the state
                // unchanged rather than clearing it.
                if (!vm.reset()) state.value = true
                Unit
            }
            12 -> {
                val onConfirm = p1 as () -> Any?
                val state = p2 as MutableState<Boolean>
                // The flag is cleared before onConfirm runs, so it is already false inside
                // onConfirm and stays false even if onConfirm throws.
                state.value = false
                onConfirm.invoke()
                Unit
            }
            13 -> {
                val callback = p1 as (Any?) -> Any?
                callback.invoke(p2 as BoothOption)
                Unit
            }
            14 -> {
                val callback = p1 as (Any?) -> Any?
                callback.invoke((p2 as PrintBoothViewModel).selection)
                Unit
            }
            15 -> {
                // 逻辑 15: 注销网络监听回调
                val cm = p1 as ConnectivityManager
                val callback = p2 as ConnectivityCallback
                // ConnectivityManager throws IllegalArgumentException for a callback that is not
                // registered, so this must run once per registration.
                cm.unregisterNetworkCallback(callback)
                Unit
            }
            16 -> {
                val m = p1 as SonyCameraManager
                // A completed or cancelled job makes the result false even when the transport is
                // alive; a null job counts as healthy.
                val job = p2 as Job?
                // 逻辑 16: 检查连接健康度
                !m.isTransportDead() && (job == null || job.isActive)
            }
            17 -> {
                val r = p1 as SubsamplingImageGenerateResult?
                val d = p2 as AsyncImagePainter.State
                // Only an Error result supplies a message; a null or any other result falls back
                // to "unknown error".
                val cause = if (r is SubsamplingImageGenerateResult.Error) r.message else "unknown error"

                // The painter state must be Success here; any other state fails this cast before
                // the message is built.
                val e = d as AsyncImagePainter.State.Success
                "CoilZoomAsyncImage. setSubsamplingImage failed. " +
                        "$cause. " +
                        "result=${e.result}, painter=${e.painter}. data='${e.result.request.data}'"
            }
            18 -> {
                val holder = p1 as m1.h
                val r = p2 as okio.Path
                holder.a.delete(r)
            }
            19 -> {
                val fetcher = p1 as PhotoCacheFetcher
                val jpeg = p2 as ByteArray

                // A positive capture date from the request is used as is; zero or a negative value
                // falls back to reading the time from the JPEG bytes.
                val fileName = fetcher.request.filename
                val captureTime = fetcher.request.captureDate
                    .takeIf { it > 0L }
                    ?: PhotoUtils.readCaptureTime(jpeg)

                // Schema version is 2 when the request carries a non-zero cameraSessionId and 1
                // otherwise; size is the byte count of the given JPEG, and downloadTime is the
                // wall clock at this call.
                PhotoMetadata(
                    filename = fileName,
                    captureDate = captureTime,
                    downloadTime = System.currentTimeMillis(),
                    objectHandle = fetcher.request.objectHandle,
                    size = jpeg.size.toLong(),
                    cacheSchemaVersion = if (fetcher.request.cameraSessionId != 0L) 2 else 1,
                    cameraSessionId = fetcher.request.cameraSessionId,
                    storageId = fetcher.request.storageId,
                    sourceGeneration = fetcher.request.sourceGeneration,
                    identity = fetcher.request.identity,
                )
            }
            20 -> {
                val session = p2 as UsbCameraSession
                // Argument order here is key in p1 and session in p2, so this branch does not
                // match the session-first constructor's layout for p1.
                session.invalidateKey(p1 as CameraPhotoKey)
                Unit
            }
            21 -> {
                val manager = p1 as PhotoUploadManager
                val phone   = p2 as String?

                val host      = manager.host
                val transport = manager.transport
                val taskDir   = manager.taskDirectoryName

                // Builds a pipe-separated key. Example: host h, phone null, transport present and
                // taskDir t give "h|null|true|v2:t"; a null taskDir drops the "|v2:" suffix, and a
                // null phone is written as the text null.
                buildString {
                    append(host).append('|')
                    append(phone).append('|')
                    append(transport != null)
                    if (taskDir != null) {
                        append("|v2:").append(taskDir)
                    }
                }
            }
            22 -> {
                val meta = p1 as PhotoMetadata
                val jpeg = p2 as ByteArray
                // Only size changes; every other field, including downloadTime, is kept from the
                // given metadata.
                meta.copy(size = jpeg.size.toLong())
            }
            23 -> {
                val handler = p1 as UsbConnectionHandler
                val msg = p2 as String
                // Uses the handler's activity as the context; Toast needs a thread with a Looper,
                // normally the main thread.
                Toast.makeText(handler.activity, msg, Toast.LENGTH_LONG).show()
                Unit
            }
            24 -> {
                val info = p1 as DecoderOptions?
                val decoder = p2 as AndroidRegionDecoder

                // info == null 才是“还没解析过图片”
                if (info != null) {
                    // 已经有结果了，直接复用
                    info
                } else {
                    // Parsing happens only when no DecoderOptions were passed in. The source is
                    // opened fresh and closed by use, and the result is not stored here, so the
                    // caller must keep it to avoid reading the source again.
                    val imageSource = decoder.imageSource
                    // 1. 只读取边界信息 (阻塞 IO)
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // With inJustDecodeBounds set, the call returns null and only fills the out
                    // fields; if decoding fails, outWidth and outHeight are left at -1.
                    imageSource.open().buffer().inputStream().use { stream ->
                        BitmapFactory.decodeStream(stream, null, options)
                    }

                    // 2. 创建基础信息对象
                    val rawMime = options.outMimeType.orEmpty()
                    val bounds = IntSize(options.outWidth, options.outHeight)
                    val baseInfo = DecoderOptions(rawMime, bounds)
                    // 3. 读取延迟计算的配置
                    val optimalSize = decoder.imageSizeLazy.value as ExifOrientation
                    // 4. 按该配置换算尺寸
                    val outputSize = optimalSize.applyToSize(bounds)

                    // The returned options keep the MIME type from the bounds pass (null becomes
                    // empty via orEmpty) but carry the size after the lazily computed
                    // ExifOrientation has been applied.
                    DecoderOptions(rawMime, outputSize)
                }
            }
            25 -> {
                val state = p1 as TileGrid
                val task = p2 as TileManager

                // Every tile is rendered through toString inside brackets, so the message grows
                // with the tile count. Example: two tiles give "[a, b]".
                val mapStr = state.tiles.joinToString(separator = ", ", prefix = "[", postfix = "]") {
                    it.toString()
                }

                "TileManager. init. sortedTileGridMap. ${state.sampleSize}:$mapStr. '${task.imageKey}'"
            }
            26 -> {
                val viewModel = p1 as UpdateManager
                val showDialog = p2 as MutableState<Boolean>

                // Hides the dialog first, then sets checking to waitingForNetwork and resets the
                // download state to idle, so the download returns to its starting state.
                showDialog.value = false
                viewModel.checkState.value = Paused.waitingForNetwork
                viewModel.downloadState.value = Idle.idle
                Unit
            }
            27 -> {
                val session = p2 as UsbCameraSession
                val lumix = p1 as LumixCameraSession

                // Compares by identity: the result is true only when this exact LumixCameraSession
                // instance is active, not merely an equal one.
                session.activeSession === lumix
            }
            // A new factory is built on every invoke.
            28 -> TransferViewModelFactory(p1 as TransferActivity, p2 as TransferListener)
            else -> {
                // Any id not matched above lands here, including negative ids and ids above 28.
                val activity = p1 as TransferActivity
                val confirm = p2 as MutableState<Boolean>
                // A missing active session, or one that is not a LumixCameraSession, finishes the
                // activity instead of launching work.
                val session = activity.cameraService.activeSession as? LumixCameraSession

                if (session == null) {
                    activity.finish()
                } else if (!confirm.value) {
                    confirm.value = true // 防止重复启动
                    // The flag is set before launching, so a second invoke while it is true does
                    // nothing; the coroutine runs in the activity's lifecycleScope and is
                    // cancelled when the activity is destroyed.
                    activity.lifecycleScope.launch(
                        block = CoroutineBlock(activity, session, confirm, null, 1)
                    )
                }
                Unit
            }
        }
    }
}
