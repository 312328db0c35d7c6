package app.photo.util

import app.camera.cache.GridPhotoItem
import java.util.TreeMap

/** PhotoUtils.sortAndGroupPhotos 的结果：去重后的排序列表与按小时的分组 */
data class SortedPhotoResult(
    val photos: List<GridPhotoItem>,
    val groups: TreeMap<Long, MutableList<GridPhotoItem>>
)
