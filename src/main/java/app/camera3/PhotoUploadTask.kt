/*
 * Uploads one camera photo as a suspend function object. When serialized, invoke runs an
 * unserialized copy through the image cache's uploadLocks.withKeyLock, keyed by filename.
 * Otherwise execute first checks that the photo still sits under parentHandle. It then takes the
 * bytes from the cache, or downloads them, and hands them to the manager's uploadPhoto.
 */
package app.camera3

import camera.CameraFile
import connection.CameraConnection
import model.ObjectInfo

/**
 * 照片上传任务
 * serialized 为 true 时按文件名加锁后再执行上传
 */
class PhotoUploadTask(
    private val connection: CameraConnection,
    private val handle: Long,
    private val parentHandle: Long,
    private val manager: AutoTransferManager,
    private val objectInfo: ObjectInfo,
    private val photo: CameraFile,
    private val filename: String,
    private val serialized: Boolean
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        if (serialized) {
            // The copy has serialized = false, so when the lock runs it, the copy goes straight to
            // execute instead of asking for the lock again.
            val upload = PhotoUploadTask(connection, handle, parentHandle, manager, objectInfo, photo, filename, false)
            return manager.imageCache.uploadLocks.withKeyLock(filename, upload)
        }
        return execute()
    }
    
    /**
     * 执行上传任务
     */
    private suspend fun execute(): Boolean {
        // 照片已不在原目录下时放弃上传
        if (connection.getParentHandle(handle) != parentHandle) {
            // A false result here means the upload was skipped, not that it failed. The same value
            // is returned when no image bytes can be obtained.
            return false
        }
        
        // 获取图片数据，缓存未命中时从相机读取
        val imageData = manager.imageCache.getCachedBytes(objectInfo)
            ?: manager.downloadImage(photo, 1)
            ?: return false
        
        // 上传图片
        return manager.uploadPhoto(filename, photo, imageData, "[Lumix 自动传输]", connection)
    }
}
