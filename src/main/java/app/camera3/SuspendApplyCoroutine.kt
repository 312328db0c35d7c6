package app.camera3

import app.camera.cache.CloudUploadTask
import kotlinx.coroutines.sync.withLock

// Stores the progress on the task and republishes the host state while holding the host's mutex
suspend fun applyUploadAmount(host: CloudUploadQueueManager, item: CloudUploadTask, p: Float) {
    host.mutex.withLock {
        // Written under the lock so publishState sees this progress together with other queue
        // changes.
        item.uploadProgress = p
        host.publishState()
    }
}
