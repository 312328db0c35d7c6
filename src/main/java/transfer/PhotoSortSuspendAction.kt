/*
 * Logs the chosen sort mode and returns a new list ordered by PhotoComparator. The input list is
 * left unchanged.
 */
package transfer

import app.camera.cache.GridPhotoItem
import com.example.paimalink.util.FileLogger

/**
 * 按当前排序模式对照片列表排序（用于排序 Flow 的组合）。
 */
internal class PhotoSortSuspendAction {
    fun sort(
        photos: List<GridPhotoItem>,
        sortByTime: Boolean,
    ): List<GridPhotoItem> {
        FileLogger.i(
            "TransferViewModel",
            "📊 照片排序模式: " + (if (sortByTime) "按拍摄时间" else "按下载时间")
        )
        return photos.sortedWith(PhotoComparator(sortByTime, 0))
    }

}
