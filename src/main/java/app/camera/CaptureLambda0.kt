/*
 * Implements several zero-argument callbacks in one class, with kind choosing the body and the
 * four untyped args cast to the types that body expects. Kinds 0 to 2 are liveness checks on
 * camera sessions and photo requests that return a Boolean. Kind 3 builds a log message about a
 * tile manager, and kinds 4, 5 and the fallback react to UI actions by updating Compose state or
 * launching coroutines, returning Unit. Callers must pass args in exactly the order a body casts
 * them, or invoke throws ClassCastException.
 */
package app.camera

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import app.camera3.CameraEventUseCase
import app.camera.cache.CameraPhotoKey
import app.camera.cache.PhotoIdentity
import app.camera.cache.PhotoMetadata
import app.camera.cache.ServerConnectionCache
import app.camera.session.CameraManager
import app.camera.session.LumixCameraSession
import com.github.panpf.zoomimage.subsampling.internal.TileManager
import app.ui.loadPending
import com.example.paimalink.GalleryActivity
import com.example.paimalink.MainActivity
import com.example.paimalink.ui.screen.UploadTransport
import com.example.paimalink.util.FileLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Several small callbacks sharing one class; [kind] selects the body. */
class CaptureLambda0(
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Takes the request reference first but stores the session in arg1 and the reference in arg2,
     * matching the casts in body 1.
     */
    internal constructor(
        requestRef: Ref.ObjectRef<PhotoLoadRequest?>,
        session: UsbCameraSession,
        camera: CameraManager,
        generation: Long,
    ) : this(session, requestRef, camera, generation, 1)

    /**
     * Reorders the same way for body 2: the session goes to arg1, followed by the currency check,
     * the loaded metadata and the scope.
     */
    constructor(
        isCurrent: () -> Boolean,
        loaded: PhotoMetadata,
        scope: CoroutineScope,
        session: UsbCameraSession,
    ) : this(session, isCurrent, loaded, scope, 2)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val session = arg1 as UsbCameraSession
                val connection = arg2 as LumixCameraSession
                val capturedIdentity = arg3 as PhotoIdentity
                // The metadata may be null; the result is true only when the connection is current
                // for the captured identity's session id and the card manager accepts that
                // metadata.
                val metadata = arg4 as PhotoIdentity?
                session.isCurrent(connection, capturedIdentity.cameraSessionId) && session.cardManager.isMatch(metadata)
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val requestRef = arg2 as Ref.ObjectRef<PhotoLoadRequest?>
                val session = arg1 as UsbCameraSession
                val captured = arg3 as CameraManager
                val generation = arg4 as Long
                // The reference is read at invoke time, so it may be filled after this callback is
                // built; invoking before it is set throws as an unset lateinit would.
                val request = requestRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property request has not been initialized")
                // All four must hold: the request is still active, the session still points at the
                // captured manager by reference, the generation is unchanged and the transport is
                // not dead.
                request.isActive && session.session === captured && captured.generation == generation && !captured.isTransportDead()
            }

            2 -> {
                val session = arg1 as UsbCameraSession
                @Suppress("UNCHECKED_CAST")
                val isCurrent = arg2 as () -> Boolean
                val loaded = arg3 as PhotoMetadata
                // 没有身份信息时视为有效；否则校验请求不抛异常才算有效
                val isValid = isCurrent() && run {
                    val loadedIdentity = loaded.identity
                    // runCatching turns any exception from validateRequest into false; because of
                    // the && above, validation runs only when isCurrent() returned true. The key
                    // copies the loaded identity's fields with sourceGeneration 0.
                    loadedIdentity == null || kotlin.runCatching {
                        session.validateRequest(
                            CameraPhotoKey(
                                cameraSessionId = loadedIdentity.cameraSessionId,
                                storageId = loadedIdentity.storageId,
                                objectHandle = loadedIdentity.objectHandle,
                                sourceGeneration = 0L,
                                identity = loadedIdentity,
                            )
                        )
                    }.isSuccess
                }
                isValid
            }

            3 -> {
                val reason = arg1 as String
                val backoff = arg2 as Ref.BooleanRef
                val version = arg3 as CoroutineScope
                val generation = arg4 as TileManager

                // Returns straight out of invoke, reporting the boolean ref as running and the
                // scope's isActive as active.
                return "TileManager. updateTileSnapshotList:${reason}. end. running=${backoff.element}, active=${version.isActive}. '${generation.imageKey}'"
            }

            4 -> {
                val activity = arg1 as MainActivity
                @Suppress("UNCHECKED_CAST")
                val uploadEnabled = arg2 as State<Boolean>
                @Suppress("UNCHECKED_CAST")
                val transport = arg3 as MutableState<UploadTransport>
                @Suppress("UNCHECKED_CAST")
                val showPairingPrompt = arg4 as MutableState<Boolean>

                // The click either opens the gallery or, when uploading is disabled, selects the
                // cloud binding transport and raises the pairing prompt.
                FileLogger.i(activity.logTag, "传输到云端按钮被点击")
                if (uploadEnabled.value) {
                    activity.startActivity(Intent(activity, GalleryActivity::class.java))
                } else {
                    transport.value = UploadTransport.CLOUD_BINDING
                    showPairingPrompt.value = true
                }
                Unit
            }

            5 -> {
                val activity = arg1 as MainActivity
                @Suppress("UNCHECKED_CAST")
                val isRefreshing = arg2 as MutableState<Boolean>
                val cameraEventUseCase = arg3 as ServerConnectionCache
                @Suppress("UNCHECKED_CAST")
                val horizontalGalleryViewModel = arg4 as MutableState<Boolean>
                // Set synchronously before the launch so the refreshing state shows at once; the
                // same state object is passed on to handleCameraEvent.
                isRefreshing.value = true
                // Runs in the activity's lifecycleScope, so the work is cancelled once the
                // activity's lifecycle is destroyed.
                activity.lifecycleScope.launch {
                    activity.handleCameraEvent(
                        state = cameraEventUseCase,
                        hasValidatedGallery = horizontalGalleryViewModel,
                        isRefreshing = isRefreshing,
                    )
                }
                Unit
            }

            else -> {
                val galleryScope = arg1 as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val pendingUi = arg2 as MutableState<Pair<*, *>?>
                val key = arg3 as CameraEventUseCase
                @Suppress("UNCHECKED_CAST")
                val hasValidatedGallery = arg4 as MutableState<Any?>

                // Loading is launched only while no pending pair is set; once one is present,
                // further invocations launch nothing.
                if (pendingUi.value == null) {
                    galleryScope.launch {
                        loadPending(key, hasValidatedGallery, pendingUi)
                    }
                }
                Unit
            }
        }
    }
}
