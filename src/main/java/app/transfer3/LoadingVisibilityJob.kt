package app.transfer3

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.download.DownloadState
import app.download.UpdateReady
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope

class LoadingVisibilityJob(
    private val loadingState: State<Any?>,
    visibleState: MutableState<*>,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val visibleState = visibleState as MutableState<Any?>


    /**
     * Mode 0 expects loadingState to hold a DownloadState; any other mode expects a Boolean. A
     * mismatch throws ClassCastException.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                // Only an UpdateReady state sets visibleState; any other state leaves the previous
                // value.
                if ((loadingState.value as DownloadState) is UpdateReady) {
                    visibleState.value = (loadingState.value as UpdateReady).info
                }
            }
            else -> {
                // Mirrors the loading flag into visibility.
                if (loadingState.value as Boolean) {
                    FileLogger.i("TransferActivity", "📡 相机正在初始化，显示loading...")
                    visibleState.value = true
                } else {
                    FileLogger.i("TransferActivity", "✅ 相机初始化完成，隐藏loading")
                    visibleState.value = false
                }
            }
        }
    }
}
