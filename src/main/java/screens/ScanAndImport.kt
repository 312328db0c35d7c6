/*
 * Wires camera scan results and an MTP import into Compose state. runScanCollection gives
 * collectScanResults small function objects, each binding one state and a numeric selector, so the
 * collector reads and writes screen state only through them. runMtpImport opens a connection,
 * collects the importer's transfer events until they end, and then disconnects whether it
 * succeeded, failed or was cancelled. Both failure and cancellation zero the import counts.
 */
package screens

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.paimalink.ui.screen.StateSupplier
import com.example.paimalink.util.FileLogger
import camera.PTPCameraService
import app.ui.transfer.StateSetterLambda
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.camera.session.CameraManager
import app.mtp.importer.ImportState
import app.mtp.importer.PhotoImporter
import app.camera3.CameraEventUseCase
import app.camera3.SonyPhotoFetchService
import app.camera3.StorageLoadingUseCase
import app.camera3.UploadQueueManager
import app.model.gallery.MtpDeviceManager
import app.camera2.collectTransferEvents
import app.camera.cache.GridPhotoItem
import app.transfer3.GridUpdateCallback
import app.transfer3.StorageDialogAction
import app.transfer3.collectScanResults
import app.transfer3.PhotoSession
import app.transfer3.openCameraConnection
import app.transfer3.disconnectCamera

/**
 * stateA backs three callbacks: published captures, state changes and grid index updates. Every
 * other state backs exactly one callback.
 */
internal suspend fun runScanCollection(
    storageLoader: StorageLoadingUseCase,
    cameraService: PTPCameraService,
    eventUseCase: CameraEventUseCase,
    fetchService: SonyPhotoFetchService,
    uploadQueue: UploadQueueManager,
    context: Context,
    stateLoader: State<*>,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    stateC: State<*>,
    stateD: MutableState<*>,
    stateE: MutableState<*>
) = collectScanResults(
    addItem = PublishSonyCapture(storageLoader, stateA, cameraService),
    camera = cameraService,
    eventUseCase = eventUseCase,
    fetchService = fetchService,
    uploadQueue = uploadQueue,
    context = context,
    currentPhotoList = StateSupplier(stateLoader, 1),
    sendPhotos = StorageDialogAction(stateB, 1),
    currentState = StateSupplier(stateC, 2),
    onStateChanged = StorageDialogAction(stateA, 2),
    onIndexChanged = GridUpdateCallback(cameraService, stateA, 1),
    onProgressUpdated = StorageDialogAction(stateD, 3),
    onComplete = StateSetterLambda(stateE, 27)
)

internal suspend fun runMtpImport(
    cameraService: PTPCameraService,
    device: UsbDevice?,
    context: Context,
    camera: CameraManager?,
    scope: CoroutineScope,
    mtpManager: MtpDeviceManager,
    importer: PhotoImporter,
    preferences: SharedPreferences,
    connectionState: MutableState<PhotoSession?>,
    deviceState: MutableState<List<GridPhotoItem>>,
    importState: MutableState<ImportState>
) {
    // Stays null if opening the connection fails; the cleanup still runs then
    var connection: PhotoSession? = null
    try {
        connection = openCameraConnection(cameraService, scope, mtpManager, connectionState, camera, device)
        // coroutineScope returns only after every child started by the handoff completes or fails.
        // The importer's events for the camera now owned over MTP fill the import state and the grid.
        coroutineScope {
            // A null scheduler makes checkNotNull throw IllegalStateException, which the general
            // Exception branch below logs and reports.
            collectTransferEvents(
                predicate = checkNotNull(connection.scheduler),
                importer = importer,
                preferences = preferences,
                context = context,
                dialogState = importState,
                session = cameraService,
                gridState = deviceState
            )
        }
    } catch (error: CancellationException) {
        // copy keeps every other ImportState field and resets only the two counts, with no log or
        // toast on this path.
        importState.value = importState.value.copy(
            totalPhotos = 0,
            importedCount = 0
        )
        // The rethrow lets the calling coroutine still end as cancelled; swallowing the exception
        // here would break structured cancellation.
        throw error
    } catch (error: Exception) {
        FileLogger.e("TransferActivity", "MTP流式导入所有权切换失败", error)
        // Other failures are logged, zeroed the same way and shown to the user, and they are not
        // rethrown, so the function then returns normally.
        importState.value = importState.value.copy(
            totalPhotos = 0,
            importedCount = 0
        )
        android.widget.Toast.makeText(context, "导入失败: ${error.message}", android.widget.Toast.LENGTH_LONG).show()
    } finally {
        // This call is reached after success, a handled error and a rethrown cancellation alike.
        disconnectCamera(cameraService, context, connectionState, connection)
    }
}
