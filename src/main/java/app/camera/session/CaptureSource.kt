package app.camera.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

/**
 * A Lumix session's captures as a flow shared in [scope] (SerialHashProvider variant 0): [collect] hands each
 * queued capture to its handler, one at a time, until the capture queue closes.
 */
class CaptureSource(scope: CoroutineScope, collect: suspend (suspend (LumixCapture) -> Unit) -> Unit) {
    val captures: SharedFlow<LumixCapture> = flow { collect { emit(it) } }.shareIn(scope, SharingStarted.Lazily)
}
