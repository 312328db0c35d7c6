/*
 * Consumes the stream of import results for a camera, updating the grid's photo list and the
 * shared import state as each event arrives. Before handling any event, it checks the optional
 * device predicate and aborts collection once that reports inactive. The state is read through
 * getCurrentState and written only through stateListener, so each update builds on the latest
 * value. Added photos are inserted at most once and saved through saveItems, skip and progress
 * events adjust counters, and completion or error ends importing with a toast.
 */
package app.transfer3

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import app.model.gallery.DevicePredicate
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.mtp.importer.CacheResult
import app.mtp.importer.ErrorResult
import app.mtp.importer.ImportCompleted
import app.mtp.importer.ImportProgress
import app.mtp.importer.ImportState
import app.mtp.importer.PhotoAdded
import app.mtp.importer.PhotoFound
import app.mtp.importer.PhotoSkipped
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

class TransferEventCollector(
    private val devicePredicate: DevicePredicate?,
    private val stateListener: (ImportState) -> Unit,
    private val getItems: () -> List<GridPhotoItem>,
    private val prefs: SharedPreferences,
    private val saveItems: (List<GridPhotoItem>) -> Unit,
    private val getCurrentState: () -> ImportState,
    private val context: Context
) : FlowCollector<CacheResult> {

    override suspend fun emit(value: CacheResult) {
        if (devicePredicate != null && !devicePredicate.isActive()) {
            // On the JVM, Kotlin's coroutine CancellationException is this same
            // java.util.concurrent type, so the collecting coroutine treats a camera switch as
            // cancellation rather than as a failure.
            throw CancellationException("相机已切换")
        }

        when (value) {
            is PhotoFound -> {
                val sourceName = value.sourceName
                // This builds a new ImportState from only isImporting and deviceName, rather than
                // copying the current state as the other branches do.
                stateListener(ImportState(isImporting = true, deviceName = sourceName))
                FileLogger.i("TransferActivity", "[流式导入] 开始: $sourceName, 边扫边导模式")
            }
            is PhotoAdded -> {
                val currentList = getItems()
                val item = value.item
                // Duplicates are matched by identityOf, so a photo already in the list is not
                // inserted again, though the imported count below still rises by one.
                if (currentList.none { identityOf(it) == identityOf(item) }) {
                    val newList = currentList.toMutableList()
                    val sortByCapture = prefs.getBoolean("sort_by_capture_time", false)
                    var insertIndex = 0
                    if (sortByCapture) {
                        // Insert before the first item that is not newer, keeping newest-first order
                        val itemTime = if (item.captureDate > 0) item.captureDate else item.downloadTime
                        var idx = -1
                        for (i in newList.indices) {
                            val existingTime = if (newList[i].captureDate > 0) newList[i].captureDate else newList[i].downloadTime
                            // The >= test places a new item ahead of existing items with the same
                            // time: times [50, 30, 30] and a new 30 give index 1, ahead of both
                            // 30s.
                            if (itemTime >= existingTime) {
                                idx = i
                                break
                            }
                        }
                        // When every existing item is newer, the item goes at the end; with
                        // sorting off, insertIndex stays 0 and the item goes first.
                        insertIndex = if (idx >= 0) idx else newList.size
                    }
                    newList.add(insertIndex, item)
                    saveItems(newList)
                }
                val current = getCurrentState()
                // Progress drops back to 0 for each new file, and currentFilename follows the
                // latest photo.
                stateListener(current.copy(
                    importedCount = current.importedCount + 1,
                    currentFilename = item.filename,
                    progress = 0f
                ))
            }
            is PhotoSkipped -> {
                val current = getCurrentState()
                stateListener(current.copy(
                    skippedCount = current.skippedCount + 1,
                    currentFilename = value.filename,
                    progress = 0f
                ))
            }
            is ImportProgress -> {
                // Progress is the share of files handled: 6 imported, 3 skipped and 1 failed out
                // of 20 gives 0.5; a total of 0 gives 0 instead of dividing by zero.
                val progress = if (value.total > 0) {
                    (value.imported + value.skipped + value.failed).toFloat() / value.total
                } else 0f
                stateListener(getCurrentState().copy(
                    importedCount = value.imported,
                    skippedCount = value.skipped,
                    failedCount = value.failed,
                    currentFilename = value.currentFilename,
                    progress = progress
                ))
            }
            is ImportCompleted -> {
                // Completion forces progress to 1 whatever the counts are.
                stateListener(getCurrentState().copy(isImporting = false, progress = 1f))
                FileLogger.i("TransferActivity",
                    "[流式导入] 完成: 导入=${value.imported}, 跳过=${value.skipped}, 失败=${value.failed}")
                Toast.makeText(context, "导入完成: ${value.imported} 张照片", Toast.LENGTH_SHORT).show()
            }
            is ErrorResult -> {
                // An error stops importing but keeps the last progress and counts in the state.
                stateListener(getCurrentState().copy(isImporting = false))
                FileLogger.e("TransferActivity", "[流式导入] 错误: ${value.message}")
                Toast.makeText(context, "导入失败: ${value.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
