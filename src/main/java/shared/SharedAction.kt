package shared

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.paimalink.ftp.FtpServerManager
import com.example.paimalink.ftp.FtpStatus
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One of the transfer screen's small callbacks; `kind` selects which one this instance runs.
class SharedAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            // The FTP start dialog's confirm: starts the server, then shows its address and
            // credentials, or the reason it could not start.
            5 -> {
                val manager = first as FtpServerManager
                val scope = second as CoroutineScope
                val context = third as Context
                val showFtpInfo = fourth as MutableState<Boolean>
                FileLogger.i("TransferActivity", "用户启动FTP服务")
                scope.launch {
                    if (manager.startServer()) {
                        showFtpInfo.value = true
                    } else {
                        val reason = (manager.ftpStatus.value as? FtpStatus.Error)?.message ?: "FTP服务器已在运行"
                        Toast.makeText(context, "FTP服务启动失败: $reason", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
