package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The upload queue's persistence and retry rules (the screen test covers a restart and a retry that sends). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UploadQueueManagerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun record(id: String, status: UploadStatus, level: Int = 10, failure: String? = null) = UploadTaskRecord(
        id, "IMG_$id" + "_____02", "02", "IMG_$id", 1L, status, 0, null, null, 0L, null, null, level, null, null,
        null, null, null, null, failure, null, null
    )

    /** A queue as the app opens it after a restart, with [saved] as the stored tasks. */
    private fun reopen(vararg saved: UploadTaskRecord): UploadQueueManager {
        app.getSharedPreferences("upload_queue", Context.MODE_PRIVATE).edit().putString("all_tasks", Gson().toJson(saved)).commit()
        return ImportLockToken.getOrCreate {
            UploadQueueManager(app, Dispatchers.IO, CoroutineScope(Dispatchers.IO), "upload_queue", PhotoUploadManager(app, "127.0.0.1"), null)
        }.also { runBlocking { it.awaitRestore() } }
    }

    private fun UploadQueueManager.task(id: String) = snapshot().single { it.id == id }

    @Test
    fun aRestartTurnsUnfinishedTasksFailed_andKeepsFinishedOnes() {
        val queue = reopen(record("1", UploadStatus.PENDING), record("2", UploadStatus.UPLOADING, level = 0), record("3", UploadStatus.UPLOADED))
        assertEquals(UploadStatus.FAILED, queue.task("1").status)
        assertEquals("上次传输已中断，点击重试将自动读取缓存", queue.task("1").errorMessage)
        assertEquals(UploadStatus.FAILED, queue.task("2").status)
        assertEquals(10, queue.task("2").compressionLevel) // an out-of-range level is read as the original
        assertEquals(UploadStatus.UPLOADED, queue.task("3").status)
        assertTrue(queue.task("1").photoData.isEmpty()) // the bytes come back from the cache on a retry
    }

    @Test
    fun aRetryResendsNoTemplateFailure_andNoTaskWithoutAPhotoToReadBack() {
        val queue = reopen(record("4", UploadStatus.FAILED, failure = "TEMPLATE_UNAVAILABLE"), record("5", UploadStatus.FAILED))
        runBlocking {
            queue.executeSafely { queue.retryTask("4") }
            queue.executeSafely { queue.retryTask("5") }
        }
        assertEquals(UploadStatus.FAILED, queue.task("4").status)
        assertEquals("模板已停用，请重新选择模板后重传", queue.task("4").errorMessage)
        assertEquals(UploadStatus.FAILED, queue.task("5").status)
        assertEquals("旧任务缺少照片身份，请重新选择照片后传输", queue.task("5").errorMessage) // no photo to read back
    }
}
