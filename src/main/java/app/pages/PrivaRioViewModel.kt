/*
 * Groups the settings loader, navigator, printer, photo and camera repositories and a camera state
 * flow, together with fixed dispatcher choices and retry and polling constants.
 */
package app.pages

import app.imageloader.TransferActionProvider
import app.privario.ui.DataLoader
import app.render.PipelineHelper
import app.camera3.DeviceReportManager
import com.example.paimalink.ui.screen.UploadProgressCallback
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

class PrivaRioViewModel(
    val settings: DataLoader,
    val navigator: UploadProgressCallback<*, *>,
    val printer: TransferActionProvider,
    val photoRepository: PipelineHelper,
    val cameraRepository: DeviceReportManager,
    val cameraState: StateFlow<*>,
) {
    private val dispatcher = Dispatchers.IO
    private val retryCount = 3
    private val pollIntervalMs = 1000L
    /**
     * Public, unlike dispatcher, and backed by the Default pool, which is sized for CPU-bound
     * work.
     */
    val work: CoroutineDispatcher = Dispatchers.Default
}
