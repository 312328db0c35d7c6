/*
 * Loads the next grid page of photos through StorageLoadingUseCase.loadGridPages and moves past
 * pages that yield no photos while the loader still reports more. Every page request reuses the
 * same handle cache, scope and extras map, so entries the loader writes to extras, such as
 * failedHandles, show up in the final log. A failed page returns the loader's own result at once;
 * otherwise a new StorageLoadResult carries the collected photos and the last page read.
 */
package app.camera3

import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class LoadMorePhotosTask(
    private val startPage: Int,
    private val storageId: Int,
    private val startTime: Long,
    private val scope: CoroutineScope,
    private val extras: MutableMap<String, Any?>,
    private val cache: Map<Int, List<Int>>,
    private val loader: StorageLoadingUseCase
) {
    /**
     * Caps how many empty pages one call skips; because the loop stops at the first page with
     * photos, the skipped pages are always consecutive.
     */
    private val maxPages = 20

    suspend fun load(): StorageLoadResult {
        FileLogger.i(
            "StorageLoadingUseCase",
            "开始加载更多照片（优化版）... 当前第 $startPage 页，每页 ${30} 张"
        )
        FileLogger.i(
            "StorageLoadingUseCase",
            "使用缓存的句柄: ${cache.values.sumOf { it.size }} 个"
        )
        val newPhotos = mutableListOf<GridPhotoItem>()
        var currentPage = startPage
        var totalSkippedPages = 0
        var result: StorageLoadResult
        while (true) {
            result = loader.loadGridPages(
                cache = cache,
                storageId = storageId,
                page = currentPage,
                pageSize = 30,
                scope = scope,
                extras = extras
            )
            if (result.status != LoadErrorType.SUCCESS) {
                return result
            }
            newPhotos.addAll(result.photos)
            // Stops at the first page with photos, or when the loader reports nothing further;
            // e.g. starting at page 3 with page 3 empty and page 4 holding 5 photos returns 5
            // photos and page 4.
            if (result.photos.isNotEmpty() || !result.hasMorePhotos) {
                break
            }
            FileLogger.d("StorageLoadingUseCase", "第 $currentPage 页无照片（全是非照片对象），自动跳到下一页")
            currentPage++
            totalSkippedPages++
            if (totalSkippedPages >= maxPages) {
                FileLogger.w("StorageLoadingUseCase", "连续 $maxPages 页无照片，停止加载")
                // currentPage was already advanced, so page is set back to the last page loaded;
                // hasMorePhotos is reported as true without asking the loader again.
                return StorageLoadResult(
                    photos = newPhotos,
                    hasMorePhotos = true,
                    storageId = storageId,
                    page = currentPage - 1,
                    pageSize = 30,
                    cache = cache
                )
            }
        }
        val totalDuration = System.currentTimeMillis() - startTime
        if (totalSkippedPages > 0) {
            FileLogger.i(
                "StorageLoadingUseCase",
                "跳过了 $totalSkippedPages 个空页（非照片句柄），最终在第 $currentPage 页找到 ${newPhotos.size} 张照片"
            )
        }
        FileLogger.i(
            "StorageLoadingUseCase",
            "✅ 加载更多完成: ${newPhotos.size} 张照片, 失败: ${extras["failedHandles"]}, 耗时: ${totalDuration}ms"
        )
        if (newPhotos.isNotEmpty()) {
            delay(100)
        }
        return StorageLoadResult(
            photos = newPhotos,
            hasMorePhotos = result.hasMorePhotos,
            storageId = storageId,
            page = currentPage,
            pageSize = 30,
            cache = cache
        )
    }
}
