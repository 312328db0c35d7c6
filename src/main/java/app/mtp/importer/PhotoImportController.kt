/*
 * Browses and imports photos from an MTP device. A scan (openDevice or loadPhotoPage) replaces the
 * photo list and clears paging state under importLock. loadAllObjects then slices that list into
 * pages of PAGE_SIZE, fetches only thumbnails not already in thumbnailCache, and builds grid
 * items. importPhotos copies originals into the PhotoCacheManager cache, skipping entries that
 * already exist. Busy flags and progress are published through StateFlows for observers, and each
 * suspend entry point runs on Dispatchers.IO.
 */
package app.mtp.importer

import android.content.Context
import android.graphics.Bitmap
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager
import app.model.gallery.PhotoListLoader
import app.camera.PhotoInfo
import app.camera.cache.CacheFileNames
import app.camera.cache.PhotoMetadata
import java.io.IOException
import app.transfer3.PhotoCacheManager
import app.transfer3.SearchSubmitAction
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * MTP分页加载 - 每次加载一页缩略图
 */
class PhotoImportController(
    val context: Context,
    val deviceManager: MtpDeviceManager,
    val photoCacheManager: PhotoCacheManager
) {
    /**
     * True only while importPhotos runs; its finally block clears it on success, failure or
     * cancellation.
     */
    private val _importingState = MutableStateFlow(false)
    val importingState: StateFlow<Boolean> = _importingState.asStateFlow()

    /**
     * Last imported filename paired with how many files of the current batch have been written so
     * far.
     */
    private val _filenameState = MutableStateFlow(Pair("", 0))
    val filenameState: StateFlow<Pair<String, Int>> = _filenameState.asStateFlow()

    private val _loadingThumbnailsState = MutableStateFlow(false)
    val loadingThumbnailsState: StateFlow<Boolean> = _loadingThumbnailsState.asStateFlow()

    /**
     * Holds (loaded, total) from the device thumbnail callback, where total is the number of
     * uncached thumbnails on the page being loaded, not the whole list; a scan resets it to (0,
     * 0).
     */
    private val _progressState = MutableStateFlow(Pair(0, 0))
    val progressState: StateFlow<Pair<Int, Int>> = _progressState.asStateFlow()

    /** 快速扫描进度：当前目录与已找到的照片数 */
    val scanProgress = MutableStateFlow(Pair("", 0))

// ====================================
// 分页浏览相关
// ====================================

private val _photoItemsFlow = MutableStateFlow<List<PhotoGridItemWithBitmap>>(emptyList())
    /**
     * Thumbnails keyed by objectHandle as Int, kept across pages so revisiting a page skips device
     * reads; cleared only when a scan resets paging.
     */
    private val thumbnailCache = LinkedHashMap<Int, Bitmap>()

/**
 * Guards photos, thumbnailCache and pageIndex between scans and page loads; importPhotos does not
 * take it.
 */
private val importLock = Mutex()

/**
     * 打开设备并扫描分页内容
     */
    suspend fun openDevice(deviceId: DevicePredicate): Result<List<PhotoInfo>> =
        withContext(Dispatchers.IO) {
            try {
                importLock.withLock {
                    // The old list and cached thumbnails are dropped before scanning, so if the
                    // scan throws, the controller is left with an empty list.
                    resetPaging()
                    photos = deviceManager.scanPhotos(deviceId)
                }
                Result.success(photos)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine stops instead of receiving a
                // failed Result.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    /**
     * 切换存储：只重新扫描 [storageId] 的照片，重置分页并加载第一页
     */
    suspend fun loadPhotoPage(storageId: Int): Result<List<PhotoGridItemWithBitmap>> {
        try {
            withContext(Dispatchers.IO) {
                importLock.withLock {
                    resetPaging()
                    // Unlike openDevice, this list is sorted newest capture date first, and a null
                    // load result becomes an empty list.
                    photos = PhotoListLoader(deviceManager, storageId) { }.load().orEmpty()
                        .sortedByDescending { it.captureDate }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "扫描存储失败: storageId=$storageId", e)
            return Result.failure(e)
        }
        // Called after withLock has returned because a kotlinx Mutex is not reentrant; calling
        // loadAllObjects inside the lock would suspend forever waiting on itself.
        return loadAllObjects(0)
    }
    private var photos: List<PhotoInfo> = emptyList()
    val allPhotos: List<PhotoInfo> get() = photos
    /**
     * Set only after a page loads successfully; hasNextPage counts from it.
     */
    var pageIndex: Int = 0
        private set

    private var loadedCount: Int = 0

    /**
     * 加载指定页
     */
    suspend fun loadThumbnails(page: Int): Result<List<PhotoGridItemWithBitmap>> {
        // loadAllObjects already switches to Dispatchers.IO itself, so this behaves the same as
        // calling it directly.
        return withContext(Dispatchers.IO) {
            loadAllObjects(page)
        }
    }

    /**
     * 加载指定页的缩略图
     */
    suspend fun loadAllObjects(page: Int): Result<List<PhotoGridItemWithBitmap>> {
        return withContext(Dispatchers.IO) {
            importLock.withLock {
                try {
                    FileLogger.i(TAG, "[懒加载] 开始加载第 ${page + 1} 页缩略图...")
                    _loadingThumbnailsState.value = true

                    // 获取当前页的照片
                    val currentPagePhotos = getPageItems(page)
                    // A page past the end of the list, for example page 3 of 75 photos, which
                    // starts at 90, yields an empty slice and is reported as a failure.
                    if (currentPagePhotos.isEmpty()) {
                        _loadingThumbnailsState.value = false
                        return@withContext Result.failure(Exception("没有照片"))
                    }

                    // 只加载当前页的缩略图（增量加载，不需要清空之前的缓存）
                    // 过滤出需要加载的照片（缓存中没有的）
                    val photosToLoad = currentPagePhotos.filter { !thumbnailCache.containsKey(it.objectHandle.toInt()) }

                    if (photosToLoad.isEmpty()) {
                        FileLogger.d(TAG, "[懒加载] 所有缩略图已加载，直接使用缓存")
                    } else {
                        FileLogger.i(TAG, "[懒加载] 需要加载 ${photosToLoad.size}/${currentPagePhotos.size} 张缩略图")
                        // Only photos missing from the cache are requested; any photo for which no
                        // thumbnail comes back gets a null bitmap below.
                        val thumbnails = deviceManager.loadAllObjects(
                            photos = photosToLoad,
                            callback = { loaded, total -> _progressState.value = Pair(loaded, total) }
                        )
                        thumbnailCache.putAll(thumbnails)
                        FileLogger.i(TAG, "[懒加载] 成功加载 ${thumbnails.size}/${photosToLoad.size} 张缩略图")
                    }

                    // 构建PhotoGridItem列表
                    val photoItems = currentPagePhotos.map { photo ->
                        val bitmap = thumbnailCache[photo.objectHandle.toInt()]  // 按照片ID获取，确保不会错位
                        // index is the position in the full list, found by a linear search, so it
                        // stays absolute across pages.
                        PhotoGridItemWithBitmap(
                            index = photos.indexOf(photo),
                            photoInfo = photo,
                            thumbnail = bitmap,  // 可能为null
                            isSelected = false
                        )
                    }

                    pageIndex = page

                    // 保存当前UI项
                    _photoItemsFlow.value = photoItems

                    // Every exit path, including the empty-page return and both catch blocks,
                    // clears this flag.
                    _loadingThumbnailsState.value = false
                    FileLogger.i(TAG, "[懒加载] ✓ 第 ${page + 1} 页加载成功，${photoItems.size} 张照片")

                    Result.success(photoItems)
                } catch (e: CancellationException) {
                    _loadingThumbnailsState.value = false
                    throw e
                } catch (e: Exception) {
                    _loadingThumbnailsState.value = false
                    FileLogger.e(TAG, "[懒加载] 第 ${page + 1} 页加载失败", e)
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * 批量导入照片
     * @param selectedPhotos 要导入的照片列表
     * @param duplicateMode 去重模式
     */
    suspend fun importPhotos(
        selectedPhotos: ArrayList<PhotoInfo>,
        duplicateMode: SearchSubmitAction
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        _importingState.value = true

        try {
            // The progress callback overwrites filenameState once for each newly written photo.
            val importedFiles = photoCacheManager.importPhotos(selectedPhotos, duplicateMode) { filename, count ->
                _filenameState.value = Pair(filename, count)
            }

            Result.success(importedFiles)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "导入失败", e)
            Result.failure(e)
        } finally {
            _importingState.value = false
        }
    }

/**
     * 读取每张原图写入缓存（已缓存的跳过），[onProgress] 收到文件名与已导入张数；返回导入的文件名
     */
    private suspend fun PhotoCacheManager.importPhotos(
        selectedPhotos: List<PhotoInfo>,
        duplicateMode: SearchSubmitAction,
        onProgress: (String, Int) -> Unit
    ): List<String> {
        val imported = ArrayList<String>()
        for (photo in selectedPhotos) {
            // The cache key is built from both filename and capture date, and it is the only thing
            // checked to decide whether a photo is already cached.
            val key = CacheFileNames.cacheFileName(photo.filename, photo.captureDate)
            if (hasEntry(key)) {
                FileLogger.d(TAG, "已缓存，跳过: ${photo.filename}")
                // Skipped photos are not added to imported, so the progress count and the returned
                // list cover only newly written files.
                continue
            }
            // A failed read throws and ends the loop; photos written earlier in the batch stay
            // cached, but the outer importPhotos returns a failure and the collected names are
            // discarded.
            val data = deviceManager.readOriginal(photo) ?: throw IOException("读取原图失败: ${photo.filename}")
            val metadata = PhotoMetadata(
                filename = photo.filename,
                captureDate = photo.captureDate,
                downloadTime = System.currentTimeMillis(),
                size = data.size.toLong(),
                storageId = photo.storageId,
            )
            // Any result other than Imported is treated as a write failure and stops the batch the
            // same way.
            if (writeOriginal(key, metadata, data) != PhotoCacheManager.ImportResult.Imported) {
                throw IOException("原图缓存写入失败: ${photo.filename}")
            }
            imported.add(photo.filename)
            onProgress(photo.filename, imported.size)
        }
        return imported
    }

/**
     * 重置分页状态
     */
    private fun resetPaging() {
        // Assigning a new list, rather than clearing the old one, leaves any earlier subList views
        // over the previous list intact.
        photos = emptyList()
        pageIndex = 0
        loadedCount = 0
        thumbnailCache.clear()
        _progressState.value = Pair(0, 0)
        FileLogger.i(TAG, "分页状态已重置")
    }

    /**
     * 检查是否有下一页
     */
    fun hasNextPage(): Boolean = (pageIndex + 1) * PAGE_SIZE < photos.size

    /**
     * 获取指定页的照片列表（内部使用）
     */
    private fun getPageItems(page: Int): List<PhotoInfo> {
        // With PAGE_SIZE 30 and 75 photos, page 2 gives start 60 and end min(90, 75) = 75, so 15
        // items; hasNextPage at page 2 checks 90 < 75 and returns false.
        val start = page * PAGE_SIZE
        if (start >= photos.size) return emptyList()
        val end = minOf(start + PAGE_SIZE, photos.size)
        return photos.subList(start, end)
    }

    companion object {
        private const val TAG = "MTPImportUseCase"
        /**
         * Page size shared by getPageItems and hasNextPage.
         */
        private const val PAGE_SIZE = 30
    }
}
