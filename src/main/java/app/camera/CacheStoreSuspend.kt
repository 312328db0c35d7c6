/*
 * Waits for the cache service to report ready, then stores the named bytes with an UploadCallback
 * built from the tag, session id, bytes and request id. If awaitReady returns false, nothing is
 * stored.
 */
package app.camera

import app.service.CacheService
import app.upload.UploadCallback
import kotlinx.coroutines.CoroutineScope

class CacheStoreSuspend(
    val service: CacheService,
    val name: String,
    val bytes: ByteArray,
    val tag: String,
    val sessionId: Long,
    val requestId: Long
)

// 服务就绪后才把字节交给缓存
suspend operator fun CacheStoreSuspend.invoke(scope: CoroutineScope) {
        if (this.service.awaitReady()) {
            this.service.cache.putFile(
                this.name,
                this.bytes,
                UploadCallback(this.tag, this.sessionId, this.bytes, this.requestId, 1)
            )
        }
    }
