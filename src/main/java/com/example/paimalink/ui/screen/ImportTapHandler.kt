/*
 * Reacts to a Coil painter entering the Loading state. It acts only when this handler's target
 * equals the current stage. In that case it resets the display state (loading on, hidden, no
 * error) and records the start time. When startOnClick is set, it also passes a not-loading
 * PhotoSyncState for filePath to updateSelectedIfChanged.
 */
package com.example.paimalink.ui.screen

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.cache.PhotoSyncState
import coil.compose.AsyncImagePainter
import com.example.paimalink.ui.screen.ImportHelpers.updateSelectedIfChanged

@Suppress("unused")
class ImportTapHandler(
    val target: Pair<*, *>,
    val startOnClick: Boolean,
    val filePath: String,
    val currentStage: State<Pair<*, *>?>,
    val loading: MutableState<Boolean>,
    val visible: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val startTime: MutableState<Long>,
    val requests: Array<PhotoSyncState>,
    val onRequest: (PhotoSyncState) -> Unit
) : (AsyncImagePainter.State.Loading) -> Unit {
    override fun invoke(it: AsyncImagePainter.State.Loading) {
        // This is an equality check, so a Loading callback for a stage that is no longer current
        // changes nothing.
        if (target == currentStage.value) {
            loading.value = true
            visible.value = false
            errorMessage.value = null
            // elapsedRealtime is monotonic and keeps counting during sleep, so times measured from
            // it are not affected by wall-clock changes.
            startTime.value = SystemClock.elapsedRealtime()
            if (startOnClick) {
                updateSelectedIfChanged(
                    requests,
                    onRequest,
                    PhotoSyncState(isLoading = false, photoIdentifier = filePath)
                )
            }
        }
    }
}
