/*
 * Returns a copy of the given metadata whose rating is replaced by the value passed in as page.
 */
package app.transfer3

import app.camera.cache.PhotoMetadata

class PhotoItemCopier(val page: Int) : (PhotoMetadata) -> PhotoMetadata {
    /**
     * 方法作用：复制照片元数据，只替换 rating 字段，其余字段保持不变。
     */
    override fun invoke(it: PhotoMetadata): PhotoMetadata {
        return it.copy(rating = page)
    }

}
