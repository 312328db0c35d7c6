package app.transfer3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.camera3.PcConnectionMonitor
import app.camera3.UploadQueueManager

/** While the transfer screen shows, the upload queue counts as offline once the PC is confirmed offline. */
@Composable
fun PcConnectionObserver(monitor: PcConnectionMonitor, uploadQueue: UploadQueueManager) {
    LaunchedEffect(monitor, uploadQueue) {
        monitor.state.collect { uploadQueue.offline = it.isConfirmedOffline }
    }
}
