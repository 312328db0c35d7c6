package session

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** The coroutine scope a camera session's work runs in; it ends with the session. */
interface SessionScope : CoroutineScope

/** A camera session and the photo metadata it has read ([metadataCache], by object key). */
class CameraSession {
    val metadataCache = MetadataCache()

    class MetadataCache : ConcurrentHashMap<Any, Any>() {
        /** Hands every cached (key, metadata) pair to [block] while [scope] is active. */
        suspend fun process(scope: SessionScope, block: suspend (Any?, Any?) -> Any?) {
            for ((key, metadata) in entries) {
                scope.coroutineContext.ensureActive()
                block(key, metadata)
            }
        }
    }
}
