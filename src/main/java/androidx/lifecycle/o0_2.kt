/*
 * Packs many unrelated suspend bodies into one class, where caseId picks the body and data and
 * extra hold the two values that body needs. Callers go through invoke, which calls create to get
 * a fresh instance for the same case and then runs invokeSuspend on that copy. The template object
 * is never run itself, so it can be started many times. For cases 0, 6, 13 through 17, 19 and 25,
 * create puts the receiver into data; the other cases ignore the receiver. The bodies cover Lumix
 * and Sony camera control, tracked PTP command execution, network status, photo deletion, QR code
 * binding and camera event handling.
 */
package androidx.lifecycle

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.State
import androidx.compose.ui.layout.ContentScale
import app.camera.CameraBrand
import app.camera.session.CameraManager
import app.camera.DeferredAction
import app.camera.DisconnectReason
import app.camera.SuspendRunner
import com.example.paimalink.api.ReprintApiService
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.ui.screen.CommandResultCallback
import com.example.paimalink.ui.screen.EventCollector
import com.example.paimalink.ui.screen.HandleFilter
import com.example.paimalink.ui.screen.ScreenEffects
import com.example.paimalink.util.FileLogger
import app.transfer2.AccountRepository
import app.transfer2.JsonUtils
import app.channel.EventChannel
import app.channel.PtpRequest
import app.ui.transfer.LifecycleBlock
import camera.ptp.Priority
import privario.CommandBuilder
import app.camera.sony.ConnectionMode
import app.camera.sony.TrackedExecutor
import app.camera.sony.TrackedQueue
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import app.photo.util.ApiError
import app.photo.util.FileHandler
import app.photo.util.NetworkState
import app.photo.util.NetworkStatusCallback
import app.photo.util.QrCodeParser
import app.camera.session.ListenerTask
import app.camera.session.LumixCameraManager
import app.camera.session.PhotoListener
import app.camera.session.PhotoListenerRegistry
import app.camera.session.SonyCameraManager
import usb.transport.PacketSender
import app.mtp.importer.DeleteResult
import app.mtp.importer.PhotoManagementUseCase
import app.camera3.BindingUseCase
import app.camera3.CameraConnectedEvent
import app.camera3.CameraEventEnvelope
import app.camera3.CameraEventUseCase
import app.camera3.DialogState
import app.camera3.EventHandler
import app.camera3.EventResult
import app.camera3.ViewModelEvents
import app.camera.cache.BindingRequest
import app.camera.cache.Photo
import app.camera.cache.PhotoUtils

// Coroutine bodies selected by caseId: data holds the receiver or the first captured value, extra the second.
class o0_2(
    val caseId: Int,
    var data: Any?,
    val extra: Any?
) {
    // Only case 26 reads this: 0 means the photo was deleted from the main screen flow.
    var state = 0

    /**
     * data starts as null here; create fills it in afterwards for the cases that take a receiver.
     */
    constructor(extra: Any?, caseId: Int) : this(caseId, null, extra)

    /**
     * Always case 18: data holds the source and extra holds the block, which toResult passes to
     * l2.s0.f.
     */
    constructor(source: l2.s0, block: v5.c_2) : this(18, source, block)

    /**
     * Always case 26, and mode is copied into state so that create can pass it on to the fresh
     * copy.
     */
    constructor(photo: Photo, useCase: PhotoManagementUseCase, mode: Int) : this(26, photo, useCase) {
        state = mode
    }

    /**
     * Example: a case 6 template holding an EventChannel in extra, called with create(scope),
     * returns a copy with data = scope. Case 24 keeps only extra, because restoreSonyCamera reads
     * nothing else.
     */
    fun create(receiver: Any?): o0_2 = when (caseId) {
        0, 6, 13, 14, 15, 16, 17, 19, 25 -> o0_2(extra, caseId).also { it.data = receiver }
        18 -> o0_2(data as l2.s0, extra as v5.c_2)
        24 -> o0_2(extra, 24)
        26 -> o0_2(data as Photo, extra as PhotoManagementUseCase, state)
        else -> o0_2(caseId, data, extra)
    }

    /**
     * The body runs on the copy from create, so the fields of this template stay as they were.
     */
    suspend fun invoke(receiver: Any?): Any? = create(receiver).invokeSuspend()

    /**
     * Any caseId not listed here, including negative values and values above 28, falls through to
     * handleCameraConnected.
     */
    suspend fun invokeSuspend(): Any? = when (caseId) {
        0 -> runBlock()
        1 -> applyZoomable()
        2 -> rollbackScale()
        3 -> restoreLumixBeforeExit()
        4 -> runScreenEffect()
        5 -> submitCode()
        6 -> pollEvents()
        7 -> fetchAccount()
        8 -> addToPrint()
        9 -> repeatWhileStarted()
        10 -> collectEvents()
        11 -> executeQueued()
        12 -> awaitBoolean()
        13 -> collectFlow()
        14 -> collectChannel()
        15 -> forwardFlow()
        16 -> emitValue()
        17 -> loadPainter()
        18 -> toResult()
        19 -> observeNetwork()
        20 -> readFile()
        21 -> notifyListeners()
        22 -> invokeCallback()
        23 -> runPtpCommand()
        24 -> restoreSonyCamera()
        25 -> sendBytes()
        26 -> deletePhoto()
        27 -> bindDevice()
        28 -> handleCameraEvent()
        else -> handleCameraConnected()
    }

    /**
     * data is the receiver that create put in. The block's own result is dropped and the caller
     * always gets Unit.
     */
    private suspend fun runBlock(): Any? {
        @Suppress("UNCHECKED_CAST")
        (extra as suspend (f6.x) -> Any?).invoke(data as f6.x)
        return Unit
    }

    /**
     * Whatever g returns is dropped; callers of case 1 always get Unit.
     */
    private suspend fun applyZoomable(): Any? {
        (data as b4.w).g(extra as String)
        return Unit
    }

    // Animates the user transform back into the allowed scale and offset range; false when nothing to do.
    private suspend fun rollbackScale(): Any? {
        val zoomable = data as b4.w
        val containerSize = zoomable.d
        // Returns false before any transform is read when the container size or the content size
        // fails the z1.l0_2.J check.
        if (!z1.l0_2.J(containerSize)) {
            return false
        }
        val contentSize = zoomable.e_2
        if (!z1.l0_2.J(contentSize)) {
            return false
        }
        val currentScale = z3.i.b(zoomable.p_2.a_3)
        val baseTransform = zoomable.n
        val userTransform = zoomable.o_2
        val userOffset = userTransform.b
        val userScale = userTransform.a_3
        val userScaleValue = z3.i.b(userScale)
        val offsetBounds = zoomable.A
        val minScale = zoomable.q_2
        val maxScale = zoomable.s
        val roundedScale = x5.b_2.v(currentScale, 2)
        val roundedMax = x5.b_2.v(maxScale, 2)
        // The current scale and both limits all go through x5.b_2.v with 2, so every side of the
        // comparison is treated the same way.
        val scaleInRange = roundedScale >= x5.b_2.v(minScale, 2) && roundedScale <= roundedMax
        // Each edge has a tolerance of 1.0. A lower edge accepts a value down to 1 below its
        // bound, and an upper edge accepts a value less than 1 above its bound. Example: with
        // offsetBounds.a = 0, a first component of -0.5 passes and -1.5 fails.
        val offsetInBounds = z3.g_2.b(userOffset) - offsetBounds.a >= -1.0f &&
            z3.g_2.b(userOffset) - offsetBounds.c < 1.0f &&
            z3.g_2.c(userOffset) - offsetBounds.b >= -1.0f &&
            z3.g_2.c(userOffset) - offsetBounds.d < 1.0f
        // When both the scale and the offset are already in range, nothing is applied and the
        // caller gets false.
        if (scaleInRange && offsetInBounds) {
            return false
        }
        // extra is an optional focus point. When it is null, the centroid is half of each size
        // component: a 1080 by 1920 container gives 540 and 960.
        val focus = extra as z3.g_2?
        val centroid = if (focus != null) {
            focus.a_3
        } else {
            val size = z1.l0_2.a0(containerSize)
            a.a_2.b(z3.k.b(size) / 2.0f, z3.k.a(size) / 2.0f)
        }
        val touchPoint = zoomable.i(centroid)
        // The scale goes through z1.l0_2.k with the min and max, and is then divided by the base
        // transform's scale. The result is the target for the user transform, which is separate
        // from the base transform.
        val targetScale = zoomable.d(z1.l0_2.k(currentScale, minScale, maxScale) / z3.i.b(baseTransform.a_3), false)
        val targetOffset = x5.b_2.o(
            containerSize, contentSize, zoomable.g, zoomable.h_2, zoomable.i_2, 0,
            userScaleValue, userOffset, touchPoint
        )
        val limitedOffset = zoomable.c(
            x5.b_2.j(z3.i.b(userScale), userTransform.b, targetScale, targetOffset, z3.g_2.b),
            targetScale
        )
        // The same targetScale is used for both components of the new scale, together with the
        // limited offset.
        val limitedTransform = z3.l_2.a(userTransform, z3.j.a(targetScale, targetScale), limitedOffset, 28)
        // Every input and the new transform are logged at Debug before the change is applied.
        zoomable.a_3.a(
            z3.e.Debug,
            b4.r_2(
                zoomable, extra as z3.g_2?, currentScale, minScale, maxScale, offsetBounds,
                userOffset, userTransform, limitedTransform
            )
        )
        // The new transform is applied with the label "rollback", and true tells the caller that a
        // change was made.
        b4.w.a(zoomable, limitedTransform, 32, "rollback")
        return true
    }

    /**
     * Returns true only when this Lumix manager is still active, its save location was restored,
     * and no manager is active after the disconnect.
     */
    private suspend fun restoreLumixBeforeExit(): Any? {
        val cameraManager = data as CameraManager
        val lumix = extra as LumixCameraManager
        // A released CameraManager, or a different active manager, is left untouched and gives
        // false.
        if (cameraManager.activeManager !== lumix || cameraManager.released) {
            return false
        }
        try {
            // A false result from the restore step, or an exception from it (which is logged),
            // gives false and skips the disconnect.
            if (!lumix.restoreSaveLocation()) {
                return false
            }
        } catch (e: Exception) {
            FileLogger.w(cameraManager.tag, "Lumix 退出前恢复保存位置失败", e)
            return false
        }
        // activeManager is checked again under cameraManager.lock, because the first check was
        // made outside the lock. If another manager became active meanwhile, the result is null
        // and nothing is disconnected.
        val job = synchronized(cameraManager.lock) {
            if (cameraManager.activeManager === lumix) {
                cameraManager.disconnect(DisconnectReason.USER_REQUEST)
            } else {
                null
            }
        }
        if (job == null) {
            return false
        }
        (job as f6.k1_2).r()
        return cameraManager.activeManager == null
    }

    private suspend fun runScreenEffect(): Any? {
        ScreenEffects.runEffect(data as DialogState, extra as v5.a_2)
        return Unit
    }

    private suspend fun submitCode(): Any? {
        val repository = data as AccountRepository
        // The "code" field of the JSON object in extra is passed to handleCode together with the
        // repository.
        val code = JsonUtils.getString(extra as com.google.gson.o, "code")
        AccountRepository.handleCode(repository, code)
        return Unit
    }

    /**
     * data is the CoroutineScope passed to invoke; the result is whatever pollEvents returns.
     */
    private suspend fun pollEvents(): Any? = (extra as EventChannel).pollEvents(data as kotlinx.coroutines.CoroutineScope)

    private suspend fun fetchAccount(): Any? =
        (data as AccountRepository).fetch(extra as String)

    private suspend fun addToPrint(): Any? =
        (data as ReprintApiService).addToPrint(extra as String)

    /**
     * Uses the well-known repeatOnLifecycle behaviour: a new LifecycleBlock run starts each time
     * the lifecycle reaches STARTED, it is cancelled when the lifecycle drops below STARTED, and
     * this call returns only once the lifecycle is destroyed.
     */
    private suspend fun repeatWhileStarted(): Any? {
        @Suppress("UNCHECKED_CAST")
        (data as Lifecycle).repeatOnLifecycle(
            Lifecycle.State.STARTED,
            LifecycleBlock(extra as EventHandler, null, 0) as suspend f6.x.() -> Unit
        )
        return Unit
    }

    /**
     * Suspends for as long as events.b keeps emitting, and hands each item to an EventCollector
     * tied to the handler.
     */
    private suspend fun collectEvents(): Any? =
        (data as ViewModelEvents).events.b.collect(EventCollector(extra as EventHandler, 1))

    private suspend fun executeQueued(): Any? {
        val queue = data as TrackedQueue
        val tracker = queue.tracker
        // The tracker is marked both before and after execute, so it records activity at each end
        // of a command that may take a long time. If execute throws, the second mark is skipped.
        tracker.markActive()
        val result = queue.commandQueue.execute(extra as PtpRequest)
        tracker.markActive()
        return result
    }

    private suspend fun awaitBoolean(): Any? {
        val executor = data as TrackedExecutor
        val tracker = executor.tracker
        // Follows the same order as executeQueued, but runs the request on the executor's
        // commandExecutor.
        tracker.markActive()
        val result = executor.commandExecutor.execute(extra as PtpRequest)
        tracker.markActive()
        return result
    }

    private suspend fun collectFlow(): Any? {
        val collector = data as i6.i
        val ref = kotlin.jvm.internal.a0_2(0)
        // A fresh a0_2 starting at 0 is made for each run and wrapped with the collector in a
        // b2.h, so no count is carried between runs.
        return (extra as j6.y_2).collect(b2.h(ref, collector, 5))
    }

    private suspend fun collectChannel(): Any? {
        val producer = data as h6.z
        (extra as j6.e).e(producer)
        return Unit
    }

    private suspend fun forwardFlow(): Any? {
        val collector = data as i6.i
        (extra as j6.f_2).i(collector)
        return Unit
    }

    private suspend fun emitValue(): Any? {
        (extra as i6.i).emit(data)
        return Unit
    }

    private suspend fun loadPainter(): Any? {
        val painter = extra as k1.n_2
        val request = data as u1.i
        val imageLoader = (painter.p_2 as State<*>).value as j1.g_2
        // Works on a builder copied from the request, so the incoming request object is not
        // changed.
        val builder = u1.i.a(request)
        builder.d = k1.l_2(painter)
        builder.b()
        val defined = request.A
        // A value is filled in only where the original request's A left it null; values the caller
        // set are kept.
        if (defined.a == null) {
            builder.p_2 = k1.l_2(painter)
            builder.b()
        }
        if (defined.b == null) {
            val contentScale = painter.k
            // Fit and Inside map to FIT, and every other ContentScale maps to FILL. Example:
            // ContentScale.Crop gives FILL.
            builder.q = if (contentScale != ContentScale.Fit && contentScale != ContentScale.Inside) {
                v1.f_2.FILL
            } else {
                v1.f_2.FIT
            }
        }
        // Any value other than EXACT is replaced with INEXACT.
        if (defined.d != v1.d_2.EXACT) {
            builder.f = v1.d_2.INEXACT
        }
        val updatedRequest = builder.a()
        val result = f6.a0_2.G(k6.n_2.a.e, j1.e(imageLoader, updatedRequest, null, 1)) as u1.j
        // For a u1.o result, its a is always passed through painter.a. For a u1.e result,
        // painter.a is called only when a is non-null; otherwise null is passed on.
        return when (result) {
            is u1.o -> k1.i(painter.a(result.a), result)
            is u1.e -> k1.g_2(result.a?.let { painter.a(it) }, result)
        }
    }

    private suspend fun toResult(): Any? =
        l2.f0_2(l2.s0.f(data as l2.s0, extra as v5.c_2))

    private suspend fun observeNetwork(): Any? {
        val targetContext = extra as Context
        val producer = data as h6.z
        val cm = targetContext.applicationContext.getSystemService("connectivity") as ConnectivityManager
        val networkCallback = NetworkStatusCallback(producer, 0)
        val cm2 = targetContext.applicationContext.getSystemService("connectivity") as ConnectivityManager
        // With no active network, or when no capabilities are returned, the initial state is
        // NetworkState(false, false).
        val caps = cm2.getNetworkCapabilities(cm2.activeNetwork)
        val status = if (caps != null) {
            NetworkState(
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            )
        } else {
            NetworkState(false, false)
        }
        val channel = producer as h6.y_2
        // The current state is sent to the channel before the callback is registered, so a
        // collector gets a value even if the network never changes.
        channel.n(status)
        cm.registerDefaultNetworkCallback(networkCallback)
        x6.c_2.h(channel, DeferredAction(15, cm, networkCallback))
        return Unit
    }

    private suspend fun readFile(): Any? =
        FileHandler.process(data as FileHandler, extra as File)

    private suspend fun notifyListeners(): Any? {
        val registry = data as PhotoListenerRegistry
        // Runs the i6.s_2 built on the registry's readyState with 1 before any listener is called.
        i6.o.l(i6.s_2(registry.readyState, 1))
        val listeners = registry.listeners
        val photo = extra as Photo
        // The size is read once before the loop, so only the listeners present at that point are
        // called, each with the same photo, in list order.
        val size = listeners.size
        var index = 0
        while (index < size) {
            val listener = listeners[index]
            index++
            (listener as PhotoListener).callback.invoke(photo)
        }
        return Unit
    }

    private suspend fun invokeCallback(): Any? {
        (data as SuspendRunner).invoke(ListenerTask(extra as PhotoListenerRegistry, null, 1))
        return Unit
    }

    // Builds the command with a callback that resumes this coroutine, then runs it on the manager's scope.
    private suspend fun runPtpCommand(): Any? {
        val builder = data as CommandBuilder
        val manager = extra as SonyCameraManager
        return suspendCancellableCoroutine<Any?> { continuation ->
            val finished = AtomicBoolean(false)
            val command = builder.invoke(CommandResultCallback(finished, continuation, null)) as PtpCommand
            // The command runs in manager.scope rather than in the caller's coroutine, and is
            // launched with m6.d_2.b.
            f6.a0_2.x(
                manager.scope,
                m6.d_2.b,
                null,
                p0_2(manager, command, finished, continuation, null, 18),
                2
            )
        }
    }

    private suspend fun restoreSonyCamera(): Any? {
        val camera = extra as SonyCameraManager
        try {
            // A restore is tried only while library mode is active or the connection mode is not
            // PTP; otherwise the body goes straight to finally.
            if (camera.libraryModeActive || camera.connectionState.mode != ConnectionMode.PTP) {
                // A false result and an exception each report a separate event, and the exception
                // is also logged.
                val restored = camera.restorePtpMode(false, camera.libraryModeActive)
                if (!restored) {
                    camera.reportEvent("sony_library_entry_restore_failed")
                }
            }
        } catch (exception: Exception) {
            camera.reportEvent("sony_library_entry_restore_exception")
            FileLogger.e("SonyCameraManager", "Sony图库进入失败后的PTP恢复失败", exception)
        } finally {
            // finishLibraryEntry runs on every path, including after an exception, so the library
            // entry is always closed out.
            SonyCameraManager.finishLibraryEntry(camera)
        }
        return Unit
    }

    private suspend fun sendBytes(): Any? {
        val bytes = data as ByteArray
        // The whole array is sent, with its own size as the length.
        return (extra as PacketSender).send(bytes, bytes.size)
    }

    // 照片管理用例 - 删除照片
    private suspend fun deletePhoto(): Any? {
        val photo = data as Photo
        return try {
            // The photo is looked up in the cache through PhotoUtils.cacheKey. A false from delete
            // means nothing was removed, and gives a failed result.
            val key = PhotoUtils.cacheKey(photo)
            val deleted = (extra as PhotoManagementUseCase).photoCache.delete(key)
            if (deleted) {
                FileLogger.i("PhotoManagementUseCase", "删除照片成功: ${photo.name}")
                // Only a mode of 0 gives returnedToMain = true. Example: with mode 1 the message
                // is "照片已删除" and returnedToMain is false.
                val returnedToMain = state == 0
                DeleteResult(
                    if (returnedToMain) "照片已删除，已返回主界面" else "照片已删除",
                    true,
                    returnedToMain
                )
            } else {
                FileLogger.w("PhotoManagementUseCase", "删除照片失败: 未找到缓存文件")
                DeleteResult("删除失败: 未找到照片文件", false, false)
            }
        } catch (e: Exception) {
            FileLogger.e("PhotoManagementUseCase", "删除照片失败", e)
            DeleteResult("删除照片失败: ${e.message}", false, false)
        }
    }

    private suspend fun bindDevice(): Any? {
        try {
            // A failure to parse the QR code lands in the generic catch, and the result is the
            // fixed 503 error.
            val parsed = QrCodeParser.parse(data as String)
            val request = BindingRequest(parsed.code, parsed.token)
            val response = (extra as BindingUseCase).bindingApiService.bindingContext(request) as k7.n0_2
            // A response body fails the cast and ends in the generic error below.
            if (response.b != null) {
                throw ClassCastException()
            }
            // With no body present, the result is the expired-code error with response.a.e as its
            // code.
            return ApiError("二维码已失效，请在电脑端重新生成", response.a.e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        return ApiError("无法确认绑定账号，请检查网络后重试", 503)
    }

    // 相机事件处理用例 - 处理相机事件
    private suspend fun handleCameraEvent(): Any? {
        val useCase = data as CameraEventUseCase
        // When events should not be processed, the body returns at once with no logging.
        if (!useCase.shouldProcessEvents()) {
            return Unit
        }
        val envelope = extra as CameraEventEnvelope
        val event = envelope.event
        // The code is formatted as four uppercase hex digits. Example: 16385 gives "4001".
        val code = String.format("%04X", event.code)
        FileLogger.d("CameraEventUseCase", "🔄 开始处理事件: ${event.type}, code=0x$code")
        // The branch is chosen by the event type's ordinal, so it depends on the declaration order
        // of that enum's constants. Ordinal 5, and any ordinal above 8, lands in the final else
        // branch.
        when (envelope.event.type.ordinal) {
            0 -> {
                FileLogger.i("CameraEventUseCase", "📸 处理OBJECT_ADDED事件...")
                val cameraManager = useCase.cameraManager
                FileLogger.i("CameraEventUseCase", "📸 [串行处理] 检测到新照片拍摄事件！")
                val addedEvent = envelope.event
                val handle = addedEvent.handle
                val cameraInfo = envelope.cameraInfo
                // Sony is skipped if either the envelope's cameraInfo or the detected brand says
                // Sony. A null cameraInfo counts as not Sony.
                if (cameraInfo?.brand != CameraBrand.SONY && cameraManager.detectedBrand() != CameraBrand.SONY) {
                    // Event code 49409 (0xC101) from a Nikon camera takes the Nikon path.
                    val isNikonObject = addedEvent.code == 49409 &&
                        (cameraInfo?.brand == CameraBrand.NIKON || cameraManager.detectedBrand() == CameraBrand.NIKON)
                    // The handle must be non-null and greater than 0. Null, 0 or a negative handle
                    // goes to handleMissingHandle.
                    if (handle != null && handle > 0L) {
                        FileLogger.i("CameraEventUseCase", "✓ [串行处理] objectHandle有效: $handle")
                        if (isNikonObject) {
                            useCase.handleNikonObjectAdded(handle, envelope)
                        } else {
                            FileLogger.i("CameraEventUseCase", "📸 [串行处理] 照片处理: Handle=$handle")
                            useCase.handlePhotoAdded(handle, envelope)
                        }
                    } else {
                        FileLogger.w(
                            "CameraEventUseCase",
                            "⚠️ [串行处理] objectHandle无效: ${handle}（从MtpDevice硬件事件）"
                        )
                        useCase.handleMissingHandle(envelope)
                    }
                } else {
                    FileLogger.d(
                        "CameraEventUseCase",
                        "Sony OBJECT_ADDED 由 SonyPhotoRealTimeHandler 主路径处理，useCase 跳过"
                    )
                }
                // This completion log is written on every path of this branch, including the Sony
                // skip.
                FileLogger.i("CameraEventUseCase", "✅ OBJECT_ADDED事件处理完成")
            }
            1 -> {
                val handle = envelope.event.handle
                if (handle != null && handle > 0L) {
                    FileLogger.i("CameraEventUseCase", "🗑️ 相机对象已删除: handle=$handle")
                    // Matching entries are removed while holding the pendingObjects lock.
                    synchronized(useCase.pendingObjects) {
                        i5.z.m0(useCase.pendingObjects, HandleFilter(9, handle, envelope))
                    }
                    val storage = envelope.storage
                    // Without a storage on the envelope, the active manager's storageId is used,
                    // or 0 when no manager is active.
                    if (storage == null) {
                        val cameraManager = useCase.cameraManager
                        cameraManager.removeObject(handle, cameraManager.activeManager?.storageId ?: 0L)
                    } else {
                        useCase.cameraManager.removeObject(handle, storage.storageId)
                    }
                    // The handle is published as its decimal string. Example: 1234 becomes "1234".
                    useCase.publishUpdate(
                        EventResult(removedHandles = setOf(handle.toString()))
                    )
                } else {
                    FileLogger.i("CameraEventUseCase", "🗑️ 忽略无效OBJECT_REMOVED事件: handle=$handle")
                }
            }
            2 -> {
                val cameraInfo = envelope.cameraInfo
                // handleObjectChanged runs when any one of the three Canon signs is present;
                // otherwise the event is only logged.
                if (cameraInfo?.brand != CameraBrand.CANON &&
                    envelope.event.source != "canon-event" &&
                    useCase.cameraManager.detectedBrand() != CameraBrand.CANON
                ) {
                    FileLogger.i("CameraEventUseCase", "📝 [串行处理] 对象信息改变事件")
                } else {
                    useCase.handleObjectChanged(envelope, null, true)
                }
            }
            3 -> FileLogger.i("CameraEventUseCase", "📸 [串行处理] 拍摄完成事件")
            4 -> FileLogger.i("CameraEventUseCase", "⚙️ [串行处理] 属性改变事件（已忽略）")
            6 -> {
                // Only codes 16385 (0x4001) and 39321 (0x9999) get fixed messages; any other code
                // is logged as four hex digits.
                when (val eventCode = envelope.event.code) {
                    16385 -> FileLogger.i("CameraEventUseCase", "🔌 [串行处理] 相机已连接事件")
                    39321 -> FileLogger.i("CameraEventUseCase", "🔌 [串行处理] 相机已断开事件")
                    else -> FileLogger.i(
                        "CameraEventUseCase",
                        "🔄 [串行处理] 设备状态已改变: 0x" + String.format("%04X", eventCode)
                    )
                }
            }
            7, 8 -> {
                // The slot is kept only when the parameter is an Int from 0 to 5. Example: 6, -1
                // or a non-Int parameter all pass null.
                val slot = (envelope.event.parameter as? Int)?.takeIf { it >= 0 && it < 6 }
                useCase.handleObjectChanged(envelope, slot, false)
            }
            else -> FileLogger.v("CameraEventUseCase", "❓ [串行处理] 其他类型事件: ${envelope.event.type}")
        }
        return Unit
    }

    /**
     * Any caseId without its own branch ends here, with data cast to CameraEventUseCase and extra
     * cast to CameraConnectedEvent.
     */
    private suspend fun handleCameraConnected(): Any? =
        (data as CameraEventUseCase).handleCameraConnected((extra as CameraConnectedEvent).camera, null)
}
