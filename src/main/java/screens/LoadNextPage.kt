/*
 * Loads the next page of MTP thumbnails, merges it into the shared photo list, and sets the
 * hasMore and loading flags. The connection is checked before the request and again when the
 * result arrives, so a result that lands after the session changed leaves all state untouched. On
 * failure the loading flag clears, and hasMore is recomputed from the loader rather than forced to
 * false.
 */
package screens

import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import app.transfer3.PhotoSession
import app.transfer3.isActiveConnection
import app.transfer3.applyThumbnailsToList
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap

internal suspend fun loadNextMtpPage(
    storageLoader: ProgressState,
    mtpLoader: PhotoImportController,
    screenState: MutableState<Boolean>,
    connectionState: MutableState<ProgressState?>,
    deviceState: MutableState<PhotoSession?>,
    hasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    photoListState: MutableState<List<PhotoGridItemWithBitmap>>
) {
    if (!isActiveConnection(screenState, connectionState, deviceState, storageLoader)) return
    // With no page left, both flags clear and no request is made.
    if (!mtpLoader.hasNextPage()) {
        hasMoreState.value = false
        loadingState.value = false
        FileLogger.d("TransferActivity", "loadMTPNextPage(): useCase 已无更多页，直接返回")
        return
    }
    // The log adds one to this index, so a current index of 0 requests index 1 and logs page 2.
    val nextPageIndex = mtpLoader.pageIndex + 1

    FileLogger.i("TransferActivity", "开始加载MTP第 ${nextPageIndex + 1} 页照片, mtpPhotoList.size=${photoListState.value.size}")

    mtpLoader.loadThumbnails(nextPageIndex)
        .onSuccess { newPhotos ->
            if (!isActiveConnection(screenState, connectionState, deviceState, storageLoader)) return

            // An empty page skips the merge but still refreshes both flags.
            if (newPhotos.isNotEmpty()) {
                photoListState.value = applyThumbnailsToList(photoListState.value, newPhotos)
            }
            hasMoreState.value = mtpLoader.hasNextPage()
            loadingState.value = false

            FileLogger.i("TransferActivity", "✓ MTP加载下一页完成: newCount=${newPhotos.size}, hasMore=${hasMoreState.value}")
            FileLogger.i("TransferActivity", "统计: 总照片数=${mtpLoader.allPhotos.size}, 还有下一页=${hasMoreState.value}")
        }
        .onFailure { e ->
            if (isActiveConnection(screenState, connectionState, deviceState, storageLoader)) {
                loadingState.value = false
                hasMoreState.value = mtpLoader.hasNextPage()
                FileLogger.e("TransferActivity", "MTP加载下一页失败", e)
            }
        }
}
