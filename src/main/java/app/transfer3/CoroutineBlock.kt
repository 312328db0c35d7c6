package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera.session.LumixCameraSession
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope

/** Kind 1: starts the Lumix live view once; [running] is cleared when the start has finished or failed. */
@Suppress("UNUSED_PARAMETER")
fun CoroutineBlock(
    activity: TransferActivity,
    session: LumixCameraSession,
    running: MutableState<Boolean>,
    continuation: Any?,
    kind: Int,
): suspend CoroutineScope.() -> Unit = {
    try {
        session.startLiveView()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        FileLogger.e("TransferActivity", "Lumix 实时取景启动失败", e)
    } finally {
        running.value = false
    }
}
