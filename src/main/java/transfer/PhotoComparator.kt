package transfer

import app.camera.cache.GridPhotoItem

/**
 * 照片排序：新的在前。按拍摄时间时用 captureDate（无拍摄时间时退回下载时间），否则用下载时间，
 * 与按小时分组（PhotoUtils.groupPhotosByTime）取的时间一致。kind 0 是照片列表的排序。
 */
internal class PhotoComparator(private val sortByCaptureTime: Boolean, private val kind: Int) : Comparator<GridPhotoItem> {
    private fun displayTime(photo: GridPhotoItem): Long =
        if (sortByCaptureTime && photo.captureDate > 0) photo.captureDate else photo.downloadTime

    override fun compare(a: GridPhotoItem, b: GridPhotoItem): Int = displayTime(b).compareTo(displayTime(a))
}
