package androidx.lifecycle

import app.camera3.UploadQueueManager
import app.camera3.UploadStatus

/**
 * What a star-rating transfer reads (StarTransferHandler): c the transfer settings
 * (SharedPreferences), d the camera session, e the photo cache, f the upload queue, g the last
 * rating seen per photo (ConcurrentHashMap<String, Int>).
 */
class g1_2(@JvmField val c: Any, @JvmField val d: Any, @JvmField val e: Any, @JvmField val f: Any, @JvmField val g: Any) {
    companion object {
        /** True while the queue holds a waiting or running task sent under [key]. */
        @JvmStatic
        fun a(deps: g1_2, key: String): Boolean = (deps.f as UploadQueueManager).snapshot()
            .any { it.recordKey == key && (it.status == UploadStatus.PENDING || it.status == UploadStatus.UPLOADING) }
    }
}
