package library

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The camera's photo library: reads run one at a time, since the camera serves one request at once. */
class CameraLibrary {
    private val readLock = Mutex()

    suspend fun read(block: suspend () -> Any?): Any? = readLock.withLock { block() }
}
