package app.camera

import android.content.Intent
import androidx.core.content.FileProvider
import app.camera3.UpdateManager
import com.example.paimalink.util.FileLogger
import java.io.File

/**
 * One class serves several one-argument callbacks; kind selects the body. Kind 23 installs the
 * downloaded update APK (target: UpdateManager, argument: the APK path).
 */
class LambdaDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            // Kind 15 keeps the last error code a Sony buffer check reported (target: its AtomicReference).
            15 -> {
                @Suppress("UNCHECKED_CAST")
                (target as java.util.concurrent.atomic.AtomicReference<Any?>).set(arg)
                Unit
            }
            23 -> {
                val context = (target as UpdateManager).context
                val apk = File(arg as String)
                FileLogger.i("UpdateManager", "启动安装: ${apk.absolutePath}")
                // The APK is shared with the package installer through this app's FileProvider.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Unit
            }
            else -> throw IllegalStateException("LambdaDispatcher kind $kind")
        }
    }
}
