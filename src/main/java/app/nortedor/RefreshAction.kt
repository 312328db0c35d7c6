package app.nortedor

import app.camera.cache.GridPhotoItem

/** FTP 照片处理结果：处理后的照片、跳过数量、收到的总数 */
data class RefreshAction(
    val photos: List<GridPhotoItem>,
    val skippedCount: Int,
    val totalCount: Int
)
