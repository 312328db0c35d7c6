package app.camera3

import android.widget.Toast
import com.example.paimalink.util.FileLogger

/**
 * Run on the main thread after a Sony auto-transfer photo was queued: a task that came back FAILED
 * is told to the user; every other status is only logged.
 */
class AppTaskCoroutine(private val status: UploadStatus?, private val service: SonyPhotoFetchService) : Runnable {
    override fun run() {
        FileLogger.i("SonyPhotoFetchService", "[Sony自动传输] 任务状态: $status")
        if (status == UploadStatus.FAILED) {
            Toast.makeText(service.appContext, "自动传输失败", Toast.LENGTH_SHORT).show()
        }
    }
}
