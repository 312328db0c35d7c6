package androidx.lifecycle

import app.camera3.UploadQueueManager
import app.camera3.UploadStatus

/**
 * What a star-rating transfer reads (StarTransferHandler): the transfer settings
 * (SharedPreferences), the camera session, the photo cache, the upload queue, the last
 * rating seen per photo (ConcurrentHashMap<String, Int>).
 */
class StarTransferDependencies(@JvmField val settings: Any, @JvmField val cameraSession: Any, @JvmField val photoCache: Any, @JvmField val uploadQueue: Any, @JvmField val lastRatings: Any) {
    companion object {
        /** True while the queue holds a waiting or running task sent under [key]. */
        @JvmStatic
        fun hasActiveTask(deps: StarTransferDependencies, key: String): Boolean = (deps.uploadQueue as UploadQueueManager).snapshot()
            .any { it.recordKey == key && (it.status == UploadStatus.PENDING || it.status == UploadStatus.UPLOADING) }
    }
}
