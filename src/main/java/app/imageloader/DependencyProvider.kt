/*
 * Acts as a zero-argument function whose result depends on caseId: some branches build fixed
 * objects (an OkHttpClient, identity scale factors, zero transform origins), case 0 reads the
 * current camera session from ImageLoaderProvider.cameraSessionRef, and others only log or read a
 * value and return Unit or true. Any unlisted caseId falls to the else branch. Callers cast the
 * untyped result to the type they expect.
 */
package app.imageloader

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ScaleFactor
import app.transfer3.PhotoCacheManager
import app.ui.transfer.buttonSize
import com.example.paimalink.util.FileLogger
import com.github.panpf.zoomimage.util.ScaleFactorCompat
import com.github.panpf.zoomimage.util.TransformOriginCompat

/**
 * 按 caseId 返回对应的值；部分分支只记录日志。
 */
class DependencyProvider(val caseId: Int) : () -> Any? {
    override operator fun invoke(): Any? =
        when (caseId) {
            5 -> Unit
            7 -> {
                FileLogger.i("TransferActivity", "照片保存成功回调")
                Unit
            }
            10 -> {
                val size: Float = buttonSize
                Unit
            }
            8 -> {
                val size: Float = buttonSize
                Unit
            }
            // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 5,000,000,000 ns
            // becomes 5000.
            2 -> System.nanoTime() / 1000000
            6 -> {
                val entries = PhotoCacheManager.lock
                true
            }
            9 -> {
                FileLogger.i("TransferActivity", "用户确认已重连相机")
                Unit
            }
            4 -> TransformOrigin(0f, 0f)
            1 -> okhttp3.OkHttpClient()
            3 -> ScaleFactor(1f, 1f)
            11 -> ScaleFactorCompat(1.0f, 1.0f)
            0 -> ImageLoaderProvider.cameraSessionRef.get()
            else -> TransformOriginCompat(0.0f, 0.0f)
        }
}
