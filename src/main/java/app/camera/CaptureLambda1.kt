/*
 * Implements several one-argument callbacks in one class, with kind choosing the body and six
 * untyped args cast per body. Kind 0 tears down a session's connection state under its state lock,
 * provided the disconnect job it belongs to is still the active one. Kind 1 forwards to
 * requestReprint, and kind 2 applies a load state on the main dispatcher and hands it to an
 * optional listener. The fallback inserts a new panel option into a connection session, registers
 * a lifecycle observer and returns a disposable built from both. Only kind 2 reads the invoke
 * argument.
 */
package app.camera

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import app.camera3.CameraEventUseCase
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import app.camera.session.ServicePair
import app.ui.transfer.requestReprint
import app.transfer3.LifecycleObserverDisposable
import app.transfer3.ResumeStateObserver
import com.example.paimalink.api.ReprintApiService
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Several small one-argument callbacks sharing one class; [kind] selects the body. */
class CaptureLambda1(
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val arg5: Any?,
    val arg6: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    /**
     * Stores the UsbCameraSession first and fixes kind 3, which runs the fallback body.
     */
    constructor(
        session: LumixCameraSession,
        lifecycle: Lifecycle,
        useCase: CameraEventUseCase,
        selection: State<Any?>,
        cameraSession: UsbCameraSession,
        resultState: MutableState<Any?>,
    ) : this(cameraSession, session, lifecycle, useCase, selection, resultState, 3)

    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            0 -> {
                val session = arg1 as UsbCameraSession
                val activeJob = arg2
                val previousCamera = arg3 as CameraManager?
                val previousConnection = arg4 as UsbDeviceConnection?
                val previousDevice = arg5 as UsbDevice?
                val generation = arg6 as Long
                // The whole teardown runs under stateLock, so other code taking that lock sees
                // either none of these resets or all of them.
                synchronized(session.stateLock) {
                    // If another disconnect has since replaced activeJob, nothing happens here,
                    // and disconnecting is left as the newer job set it.
                    if (session.activeJob === activeJob) {
                        // The camera, connection and device must all still be the instances
                        // captured when this disconnect began, compared by reference; if any was
                        // replaced, the replacement's resources are kept and only a warning is
                        // logged.
                        if (session.session === previousCamera && session.connection === previousConnection && session.device === previousDevice) {
                            // 可完成的等待结果以 null 结束，其余任务直接取消
                            session.activeDownloads.values.forEach { job ->
                                if (job is CompletableDeferred<*>) {
                                    @Suppress("UNCHECKED_CAST")
                                    (job as CompletableDeferred<Any?>).complete(null)
                                } else {
                                    job.cancel()
                                }
                            }
                            // Cleared only after every entry has been completed or cancelled.
                            session.activeDownloads.clear()
                            session.handlesByToken.values.forEach { job -> job.cancel() }
                            session.handlesByToken.clear()
                            session.paused = false
                            session.seenHandles.clear()
                            // All connection fields are reset before disconnectComplete is called,
                            // so it runs against a fully cleared session.
                            session.setConnection(null)
                            session.setDevice(null)
                            session.session = null
                            session.deviceName = "UNKNOWN"
                            session.disconnectComplete("disconnect_complete")
                        } else {
                            FileLogger.w(
                                session.logTag,
                                "旧连接清理完成，保留替换后的连接资源: generation=$generation",
                            )
                        }
                        // Runs in both branches: a disconnect that still owns activeJob always
                        // releases it and clears the disconnecting flag, even when it kept a
                        // replacement connection.
                        session.activeJob = null
                        session.disconnecting = false
                        FileLogger.i(session.logTag, "断开清理完成: generation=$generation, device=${previousDevice?.deviceName}")
                    }
                }
                Unit
            }

            1 -> {
                val path = arg1 as String
                val activity = arg2 as Context
                val scope = arg3 as CoroutineScope
                val apiService = arg4 as ReprintApiService
                @Suppress("UNCHECKED_CAST")
                val cancelText = arg5 as MutableState<String>
                @Suppress("UNCHECKED_CAST")
                val inputValue = arg6 as MutableState<Boolean>
                requestReprint(path, activity, scope, apiService, cancelText, inputValue)
                Unit
            }

            2 -> {
                val scope = arg1 as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val cancelText = arg2 as ((Any?) -> Unit)?
                val activity = arg3 as Context
                val path = arg4
                val printParams = arg5
                @Suppress("UNCHECKED_CAST")
                val nextState = arg6 as MutableState<Any?>
                val loadState = p0

                // Main.immediate runs the block at once when already on the main thread and posts
                // it otherwise, so the listener below may run before or after applyLoadState.
                scope.launch(Dispatchers.Main.immediate) {
                    applyLoadState(activity, path, printParams, loadState, nextState)
                }
                val it = cancelText
                // The listener is optional; with null the load state is only applied.
                if (it != null) {
                    it(loadState)
                }
                Unit
            }

            else -> {
                val cancelEvent = arg1 as UsbCameraSession
                val activity = arg2 as LumixCameraSession
                val owner = arg3 as Lifecycle
                val inputValue = arg4 as CameraEventUseCase
                @Suppress("UNCHECKED_CAST")
                val cancelText = arg5 as State<Any?>
                @Suppress("UNCHECKED_CAST")
                val hasValidatedGallery = arg6 as MutableState<Any?>

                // The first function refreshes the selection from the connection session and the
                // selection state; the second is a CompositeLambda of kind 7.
                val selected = ServicePair(
                    { inputValue.refreshSelection(activity, cancelText) },
                    CompositeLambda(cancelEvent, activity, hasValidatedGallery, 7),
                )
                // The observer wraps the same pair that is inserted into the panel options.
                val observer = ResumeStateObserver(activity, selected)
                // 新条目放在最前，再发布列表快照
                val cards = activity.panelCards
                cards.options.add(0, selected)
                cards.optionsState.publish(cards.options.toList())
                // Started only after the new snapshot is published.
                cards.updater.start()
                owner.addObserver(observer)
                // Returned as the callback's result, holding the lifecycle, the observer, the
                // connection session and the inserted pair.
                LifecycleObserverDisposable(owner, observer, activity, selected)
            }
        }
    }
}
