/*
 * Runs one of twenty-one short coroutine bodies chosen by an integer label, each casting the two
 * captured values p0 and p1 to the types that branch expects. The object is itself a suspend
 * function of a CoroutineScope, so the looping and collecting branches run until that scope is
 * cancelled or their flow ends. Branch 3 launches branch 2 as a child with the same controller and
 * session ID, so the stored template selection is applied while the refresh loop runs. Every label
 * from 20 upward falls into the last branch, which waits for Lumix live-view frames.
 */
package app.camera3

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.example.paimalink.MainActivity
import com.example.paimalink.model.VersionCheckResponse
import com.example.paimalink.util.FileLogger
import app.pages.LiveViewController
import app.privario.ui.PrivaRioSuspendLambda
import app.booth.CameraSource
import app.pages.PrivaRioViewModel2
import app.booth.CaptureState
import app.booth.ErrorSourceState
import app.booth.ProcessingState
import app.booth.SourceReadyState
import app.booth.PrintStage
import app.camera4.FrameSource
import app.photo.util.DataSuccess
import app.cloud.CloudDevice
import app.camera.cache.GridPhotoItem
import app.data.DataRegistry
import app.geometry.OffsetMath
import app.transfer2.TransferCache
import app.lumix.LumixLiveView
import app.status.ReadyStateMonitor
import app.zoom.ZoomGestureHandler
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Several small coroutine bodies selected by [label]; [p0] and [p1] are the captured values.
 */
class SuspendLambdaTask(
    private val p0: Any?,
    private val p1: Any?,
    private val label: Int,
) : suspend (CoroutineScope) -> Any? {
    /**
     * With p0 null, only labels whose branch reads nothing but p1, such as 0 and 8, can run; the
     * other branches cast p0 to a non-null type, which throws NullPointerException.
     */
    constructor(p1: Any?, label: Int) : this(null, p1, label)

    /** The decompiled call form: the third argument is the (unused) completion. */
    constructor(p0: Any?, p1: Any?, completion: Continuation<*>?, label: Int) : this(p0, p1, label)

    /**
     * The result is whatever the chosen branch yields: Unit for most, a Boolean for 1 and 11, and
     * the called method's return value for 4 and 7.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (label) {
            0 -> {
                // Periodic sync every minute while the scope is alive
                val owner = p1 as PeriodicSyncOwner
                // isActive is checked before each sync, and a cancellation during delay throws out
                // of invoke, so the Unit below is reached only when the check itself finds the
                // scope inactive.
                while (scope.isActive) {
                    owner.syncOnce()
                    delay(60000L)
                }
                Unit
            }

            1 -> {
                // The device key is bound under the environment's context, and the branch reports
                // true whatever bind returns; an exception from bind propagates to the caller.
                DataRegistry.deviceStore.bind((p0 as AppEnvironment).context, (p1 as CloudDevice).key)
                true
            }

            2 -> {
                // The session's stored template choice follows into the controller's state
                val monitor = p0 as TemplateCatalogController
                // collect suspends while the entry flow stays open, so this branch returns only
                // when that flow completes or the coroutine is cancelled; each emitted value is
                // applied in order.
                monitor.storage.entryFor(p1 as String).collect { monitor.applySelection(it) }
            }

            3 -> {
                val monitor = p1 as TemplateCatalogController
                // If fetchPairInfo returns null, the branch ends at once, so no session ID is
                // stored, no selection watcher starts and no refresh loop runs.
                val sessionId = monitor.fetchPairInfo() ?: return Unit
                monitor.sessionId = sessionId
                // The child coroutine runs branch 2 with the controller as p0 and the session ID
                // as p1, matching that branch's casts; as a child of scope, it is cancelled
                // together with the refresh loop.
                scope.launch { SuspendLambdaTask(monitor, sessionId, 2).invoke(this) }
                // Refresh the status every 30 seconds while the scope is alive
                while (scope.isActive) {
                    monitor.refreshTemplates()
                    delay(30000L)
                }
                Unit
            }

            4 -> (p0 as UsbCameraManager).connection.open(p1 as UsbDevice)

            5 -> {
                // The reconnect waits six seconds, and if the coroutine is cancelled during the
                // wait, reconnect is never called.
                delay(6000L)
                (p0 as UsbCameraManager).reconnect(p1 as ReconnectTarget)
                Unit
            }

            6 -> {
                (p0 as UsbCameraManager).applySettings(p1 as CameraSettings)
                Unit
            }

            7 -> (p0 as UploadCoordinator).enqueue(p1 as List<UploadItem>, false)

            8 -> {
                // Each state event is passed to a SessionFlowCollector built with 3 and the queue
                // manager; the branch stays suspended until the event flow ends.
                TransferCache.stateEventFlow.collect(SessionFlowCollector(3, p1 as UploadQueueManager))
                Unit
            }

            9 -> {
                (p0 as UploadCoordinator).process(p1 as UploadItem)
                Unit
            }

            10 -> {
                val handler = p0 as ZoomGestureHandler
                val offset = p1 as Offset
                // The offset is turned into a vector, clamped by the transform's constrain, and
                // turned back into an Offset and then a vector again, so animateTo only aims at a
                // position the transform accepts.
                val target = OffsetMath.toOffset(handler.state.transform.constrain(OffsetMath.toVector(offset)))
                handler.state.transform.animateTo(OffsetMath.toVector(target), true)
                Unit
            }

            11 -> {
                val controller = p0 as LiveViewController
                try {
                    FileLogger.i(
                        "PrivaRioCameraController",
                        "\ud83d\udcf8 LiveView\u6a21\u5f0f\u624b\u52a8\u62cd\u6444\u5f00\u59cb"
                    )
                    // freezeFrame and unfreezeFrame surround pauseSession, which gets the tag,
                    // false and a PrivaRioSuspendLambda with label 6; its return value is taken as
                    // a nullable Bitmap.
                    controller.freezeFrame()
                    val bitmap = controller.cameraSession.pauseSession(
                        "privario_manual_capture",
                        false,
                        PrivaRioSuspendLambda(controller, null, 6) as suspend () -> Any?
                    ) as Bitmap?
                    controller.unfreezeFrame()
                    if (bitmap != null) {
                        FileLogger.i(
                            "PrivaRioCameraController",
                            "\u2705 LiveView\u7167\u7247\u62cd\u6444\u6210\u529f"
                        )
                        (p1 as (Bitmap) -> Unit).invoke(bitmap)
                        true
                    } else {
                        FileLogger.e("PrivaRioCameraController", "\u274c \u65e0\u6cd5\u83b7\u53d6\u7167\u7247")
                        false
                    }
                } catch (e: CancellationException) {
                    // On cancellation the frame is unfrozen and the exception is rethrown, so the
                    // cancellation keeps propagating instead of becoming a false result.
                    controller.unfreezeFrame()
                    throw e
                } catch (e: Exception) {
                    FileLogger.e("PrivaRioCameraController", "LiveView\u62cd\u6444\u5f02\u5e38", e)
                    // A throw from capture skips the unfreezeFrame call above, so the catch ends the
                    // capture itself; if unfreezeFrame was what threw, it runs a second time here.
                    controller.unfreezeFrame()
                    false
                }
            }

            12 -> {
                // The finished capture state is the request: its template and source.
                val request = p1 as CaptureState
                val viewModel = p0 as PrivaRioViewModel2
                val status = viewModel._state
                // The source is closed before composition starts, and the background, selected
                // photos and repository are each read once here, so later changes do not reach
                // this composition.
                viewModel.closeSourceLocked()
                val baseImage = viewModel.templateBackground
                val selections = viewModel._selectedPhotos.value
                val composer = viewModel.dependencies.photoRepository
                // Composition runs on the Default dispatcher; a missing background or repository
                // yields null, which leads to the error state below.
                val bitmap = withContext(Dispatchers.Default) {
                    if (baseImage == null || composer == null) null
                    else composer.composeTemplate(baseImage, request.template, selections)
                }
                // Only publish the result if composition was not cancelled meanwhile
                if (status.value is ProcessingState) {
                    if (bitmap == null) {
                        status.value = ErrorSourceState("\u5408\u6210\u6210\u7247\u5931\u8d25")
                    } else {
                        // The bitmap is stored first, then the UI stage becomes READY, and only
                        // then does status become SourceReadyState with the request's template and
                        // source, so observers of status find the result already set.
                        viewModel._captureResult.value = bitmap
                        viewModel._uiState.update { it.copy(stage = PrintStage.READY) }
                        status.value = SourceReadyState(request.template, request.source)
                    }
                }
                Unit
            }

            // The source's frames go into the booth's preview state
            13 -> (p0 as FrameSource).frames.collect { (p1 as PrivaRioViewModel2)._sourceState.value = it }

            14 -> {
                // Switching the capture source
                (p0 as PrivaRioViewModel2).openSource(p1 as CameraSource)
                Unit
            }

            15 -> {
                (p0 as ReadyStateMonitor).refreshRequests.emit("refreshReadyState:" + (p1 as String))
                Unit
            }

            16 -> {
                // The State is read only once when the task runs, so a later change to true does
                // not trigger a refresh.
                if ((p1 as State<Boolean>).value) {
                    (p0 as Refresher).refresh()
                }
                Unit
            }

            17 -> {
                val recovery = p0 as BindingManager
                // Recovery is attempted only when the pending-claim key exists in preferences;
                // otherwise the branch shows nothing.
                if (recovery.preferences.contains("phone_v2_pending_claim_operation")) {
                    // recoverPendingClaim runs on the IO dispatcher with the current generation
                    // value, and any result other than DataSuccess selects the second message; the
                    // toast is shown after returning from withContext, with the activity in p1 as
                    // its context.
                    val result = withContext(Dispatchers.IO) { recovery.recoverPendingClaim(recovery.generation.get()) }
                    val message = if (result is DataSuccess<*>) {
                        "\u5df2\u6062\u590d\u4e91\u7aef\u7ed1\u5b9a"
                    } else {
                        "\u4e0a\u6b21\u7ed1\u5b9a\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u53ef\u91cd\u65b0\u626b\u7801\u7ee7\u7eed\u6062\u590d"
                    }
                    Toast.makeText(p1 as MainActivity, message, Toast.LENGTH_LONG).show()
                }
                Unit
            }

            18 -> {
                val response = (p0 as MutableState<VersionCheckResponse?>).value
                if (response != null) {
                    val updater = p1 as UpdateManager
                    // Example: if the response has an empty downloadUrl and the config has one
                    // set, the download uses the config URL; if both are empty, or the config is
                    // null, no download starts.
                    var downloadUrl = response.downloadUrl
                    // Fall back to the configured download URL
                    if (downloadUrl.length == 0) {
                        downloadUrl = updater.currentConfig?.downloadUrl ?: ""
                    }
                    if (downloadUrl.length > 0) {
                        updater.startDownload(downloadUrl, response.fileMd5)
                    }
                }
                Unit
            }

            19 -> {
                (p0 as CameraEventUseCase).sync(p1 as GridPhotoItem)
                Unit
            }

            else -> {
                // The deferred always ends up completed: true once a non-null frame arrives, and
                // false otherwise.
                val deferred = p1 as CompletableDeferred<Boolean>
                try {
                    val liveView = p0 as LumixLiveView
                    // A frame from the live view means framing works: the waiter gets true.
                    liveView.frames.collectLatest { frame -> if (frame != null) deferred.complete(true) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.w("Lumix", "\u5927\u5934\u8d34\u53d6\u666f\u5931\u8d25", e)
                } finally {
                    // The finally block also runs on cancellation and on exceptions, so a waiter
                    // on the deferred never hangs; it receives false if no frame arrived first.
                    deferred.complete(false)
                }
                Unit
            }
        }
    }
}
