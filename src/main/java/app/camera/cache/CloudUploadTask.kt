/*
 * Holds one photo's cloud upload: its bytes, names, status, retries, error and progress. The
 * mutable fields let the same object be updated in place while the upload runs.
 */
package app.camera.cache

import app.camera3.UploadStatus
import kotlinx.coroutines.Job

data class CloudUploadTask(
    val id: String, // 本地唯一标识
    var photoData: ByteArray, // 照片数据
    val filename: String, // 文件名
    val markNumber: String, // 标签号
    val originalName: String, // 原名
    val createdTime: Long, // 创建时间戳
    var status: UploadStatus, // 上传状态
    var retryCount: Int = 0, // 重试次数
    var errorMessage: String? = null, // 错误信息
    val uploadJob: Job? = null, // 上传任务
    val uploadId: String? = null, // 云端上传ID
    val ossUrl: String? = null, // OSS路径
    val objectKey: String? = null, // OSS Object Key
    var uploadProgress: Float = 0f // 上传进度
) {
    /**
     * Equality is by id alone, so tasks with the same id but a different status or different bytes
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CloudUploadTask

        return id == other.id
    }

    /**
     * Hashes only id to agree with equals, so changing status or progress leaves a task's hash-set
     * slot unchanged.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
