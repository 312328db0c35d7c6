package app.core

import androidx.compose.runtime.MutableState
import app.camera3.UpdateManager
import com.example.paimalink.model.VersionCheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Coroutine bodies launched from UI callbacks; kind selects the body. Kind 18 ("立即更新"): state
 * holds the checked version, target is the UpdateManager that downloads its APK.
 */
class CoreActionTask(
    private val state: MutableState<*>,
    private val target: Any?,
    continuation: Continuation<*>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            18 -> {
                val info = state.value as VersionCheckResponse
                (target as UpdateManager).startDownload(info.downloadUrl, info.fileMd5)
            }
            else -> throw IllegalStateException("CoreActionTask kind $kind")
        }
    }
}
