package shared

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
            // Tapping an hour header collapses or expands that hour, in the capture-time or the
            // transfer-time grouping (whichever sorting is on), and keeps the set in the prefs.
            6 -> {
                val hourKey = p1 as String
                val byCaptureTime = (first as State<Boolean>).value
                val keys = (if (byCaptureTime) second else fourth) as MutableState<Set<String>>
                keys.value = if (hourKey in keys.value) keys.value - hourKey else keys.value + hourKey
                val prefKey = if (byCaptureTime) "collapsed_capture_hour_keys" else "collapsed_transfer_hour_keys"
                (third as SharedPreferences).edit().putStringSet(prefKey, keys.value.toHashSet()).apply()
            }
        }
    }
}
