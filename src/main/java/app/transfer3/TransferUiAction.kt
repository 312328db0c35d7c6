/*
 * Bundles several small UI callbacks into one function type. kind picks the branch, and first and
 * second carry that branch's inputs, which must have the types the branch casts them to. Branches
 * 0 to 4 return a Boolean check, while kind 5 and any other value perform an action and return
 * Unit. The secondary constructor fixes kind 4 and stores its arguments swapped, with the flag
 * first.
 */
package app.transfer3

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import app.camera.UsbDeviceIdentity
import app.camera.session.CameraManager
import app.camera3.PcConnectionState
import app.camera3.StaleOutcome
import app.camera3.TemplateCatalogController
import app.camera3.TemplatePickerRequest
import com.example.paimalink.ftp.FtpServerManager
import com.example.paimalink.util.FileLogger

// One of several small UI callbacks; `kind` selects which one this instance runs.
class TransferUiAction(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any {
    constructor(scanningState: MutableState<Boolean>, flagState: State<Boolean>) : this(4, flagState, scanningState)

    override fun invoke(): Any = when (kind) {
    0 -> {
    // A non-null listener state decides on its own; otherwise the connection's isConnected
    // applies, and the result is false when both are null.
    val hasPcListener = first as State<Boolean>?
    val pcConnection = second as State<PcConnectionState?>?
    hasPcListener?.value
        ?: pcConnection?.value?.isConnected
        ?: false
    }
    1 -> {
    val templateController = first as TemplateCatalogController?
    val context = second as Context
    val staleTemplate = templateController?.uiState?.value?.selection is StaleOutcome
    if (staleTemplate) {
        Toast.makeText(context, "当前模板已失效，请先重选模板再传", Toast.LENGTH_SHORT).show()
        // compareAndSet from null opens the picker only when no request is already pending.
        templateController?.catalogState?.compareAndSet(null, TemplatePickerRequest(emptyList()))
    }
    staleTemplate
    }
    2 -> {
    val activeSession = first as UsbCameraSession
    val activeManager = second as CameraManager?
    activeSession.activeSession === activeManager && activeManager?.isTransportDead() != true
    }
    3 -> {
    val session = first as UsbCameraSession
    val state = second as UsbDeviceIdentity?
    session.device?.let { state?.matches(it) } == true && !session.isFinishing
    }
    4 -> {
    val scanningState = second as MutableState<Boolean>
    val flagState = first as State<Boolean>
    isScanningState(scanningState) && isFlagSet(flagState)
    }
    5 -> {
    val openState = first as MutableState<Boolean>
    val tabState = second as MutableIntState
    openState.value = true
    tabState.intValue = 1
    FileLogger.i("TransferActivity", "键盘区域展开")
    }
    else -> {
    // Any kind other than 0 to 5 lands here.
    val manager = first as FtpServerManager
    val context = second as Context
    FileLogger.i("TransferActivity", "用户停止FTP服务")
    manager.stopServer()
    Toast.makeText(context, "FTP服务已停止", Toast.LENGTH_SHORT).show()
    }
    }
}
