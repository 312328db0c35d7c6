/*
 * Coil fetcher that serves camera photos from a PhotoCacheManager and downloads them over the
 * active USB camera session when the cache misses. fetch first rejects a request whose identity
 * epoch differs from the cached metadata's epoch. It then branches on tier: full images return as
 * a disk file source and thumbnails as an in-memory bitmap drawable. Both download paths wrap
 * session transfers in beginTransfer/endTransfer. Load failures surface as PhotoLoadException,
 * while a missing cache manager returns null.
 */
package app.imageloader

import android.graphics.drawable.BitmapDrawable
import app.transfer3.PhotoCacheManager
import app.camera.UsbCameraSession
import camera.DownloadFailure
import camera.DownloadSuccess
import camera.NoActiveSession
import camera.PhotoLoadError
import camera.PhotoLoadException
import camera.SessionClosed
import camera.SourceUnavailable
import camera.TransferError
import coil.decode.DataSource
import coil.fetch.DrawableResult
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import com.example.paimalink.util.FileLogger
import errors.ThumbnailException
import java.io.File
import java.util.concurrent.CancellationException
import app.camera.CameraBrand
import app.camera.cache.PhotoMetadata
import app.camera.session.SonyCameraManager
import coil.decode.ImageSource
import okio.Path.Companion.toOkioPath

/**
 * The two providers are invoked on each fetch, so the fetcher uses whatever cache manager and
 * session exist at that moment.
 */
internal class PhotoCacheFetcher(
    val request: PhotoRef,
    private val context: Options,
    private val cacheProvider: () -> PhotoCacheManager?,
    private val sessionProvider: () -> UsbCameraSession?,
) : Fetcher {
    override suspend fun fetch(): FetchResult? {
        val cache = cacheProvider() ?: run {
            FileLogger.w("PhotoCacheFetcher", "photoCacheManager 不可用，无法加载: ${request.filename}")
            return null
        }
        val key = request.cacheKey()
        val currentIdentity = request.identity
        // The epochs are compared only when both the request and the cached metadata carry an
        // identity; a request epoch of 5 against a cached epoch of 4 throws STALE_SOURCE before
        // any file is touched.
        if (currentIdentity != null) {
            val cachedIdentity = cache.getMetadata(key)?.identity
            if (cachedIdentity != null && cachedIdentity.objectEpoch != currentIdentity.objectEpoch) {
                throw PhotoLoadException(PhotoLoadError.STALE_SOURCE)
            }
        }
        return when (request.tier) {
            TaskConfig.Full -> {
                val file = fetchFullSizeFile(cache, key)
                SourceResult(
                    source = ImageSource(file.toOkioPath()),
                    mimeType = null,
                    dataSource = DataSource.DISK,
                )
            }
            TaskConfig.Thumbnail -> fetchThumbnail(cache, key)
        }
    }

    private suspend fun fetchFullSizeFile(
        cache: PhotoCacheManager,
        filename: String,
    ): File {
        val canonSource = request.canonOriginalSource
        val currentIdentity = request.identity
        // With an identity the lookup goes by identity; otherwise it goes by name and expected
        // size, using the Canon cached owner's size ahead of request.sizeBytes.
        val cached = if (currentIdentity != null) {
            cache.findCachedFile(currentIdentity)
        } else {
            cache.getCachedFile(filename, canonSource?.cachedOwner?.size ?: request.sizeBytes)
        }

        val file = cached ?: run {
            val resolveKey = request.resolveKey()
            val sessionId = resolveKey.cameraSessionId
            val objectHandle = resolveKey.objectHandle
            // A handle of zero or below leaves nothing addressable on the camera.
            if (objectHandle <= 0L) {
                throw PhotoLoadException(SourceUnavailable)
            }
            val session = sessionProvider() ?: throw PhotoLoadException(NoActiveSession)
            // A Canon session cannot be addressed without a session id, so the request is refused
            // before any transfer begins.
            if (sessionId == 0L && session.cameraModel == CameraBrand.CANON) {
                throw PhotoLoadException(SourceUnavailable)
            }

            session.beginTransfer(resolveKey)
            // For cacheKey "a.jpg", a plain source with downloadTime 100 gives "a.jpg:100", and a
            // Canon source with session 7 and handle 42 gives "a.jpg:7:42".
            val downloadKey = if (canonSource == null && request.liveCanonSessionId == 0L) {
                "${request.cacheKey()}:${request.downloadTime}"
            } else {
                "${request.cacheKey()}:$sessionId:$objectHandle"
            }
            // Metadata is attached only for non-Canon sources that have a camera session.
            // cacheSchemaVersion is 3 with an identity and 2 without, and size is 0 without an
            // identity.
            val entry = if (canonSource == null && request.cameraSessionId != 0L) {
                // Existing metadata is copied so its other fields survive; otherwise a fresh
                // record is built from the request.
                val existing = cache.getMetadata(filename)
                    ?: PhotoMetadata(request.filename, request.captureDate, request.downloadTime)
                existing.copy(
                    objectHandle = request.objectHandle,
                    size = currentIdentity?.sizeBytes ?: 0L,
                    cacheSchemaVersion = if (currentIdentity != null) 3 else 2,
                    cameraSessionId = request.cameraSessionId,
                    storageId = request.storageId,
                    sourceGeneration = request.sourceGeneration,
                    identity = currentIdentity,
                )
            } else {
                null
            }
            // endTransfer sits in finally so the transfer started above is closed even when
            // downloadObject throws.
            val result = try {
                session.downloadObject(
                    resolveKey.objectHandle,
                    downloadKey,
                    entry,
                    canonSource = canonSource,
                    liveCanonSessionId = request.liveCanonSessionId,
                    sessionId = resolveKey.cameraSessionId,
                )
            } finally {
                session.endTransfer(resolveKey)
            }

            val data = when (result) {
                is DownloadSuccess -> result.bytes
                is DownloadFailure -> {
                    // The failure reason is logged, then rethrown unchanged as the load error.
                    val reason = result.reason
                    FileLogger.w(
                        "PhotoCacheFetcher",
                        "L2 PTP 下载失败: $filename, handle=${resolveKey.objectHandle}, reason=${reason.description}",
                    )
                    throw PhotoLoadException(reason)
                }
            }

            if (canonSource != null) {
                val canonEntry = canonSource.cachedOwner
                // Store outcome 0 continues, outcome 1 maps to SourceUnavailable, and outcome 2
                // maps to UNAVAILABLE.
                when (cache.storeCanonOriginal(filename, canonEntry, data).ordinal) {
                    0 -> Unit
                    1 -> throw PhotoLoadException(SourceUnavailable)
                    2 -> throw PhotoLoadException(PhotoLoadError.UNAVAILABLE)
                    else -> throw NoWhenBranchMatchedException()
                }
                // The stored original is re-read by the owner's size; a null result is caught by
                // the existence check below.
                cache.getCachedFile(filename, canonEntry.size)
            } else {
                // The lambda supplies metadata for the new file, with its size taken from the
                // downloaded byte count.
                cache.writeFullImage(filename, data) {
                    PhotoMetadata(
                        request.filename,
                        request.captureDate,
                        request.downloadTime,
                        size = data.size.toLong(),
                    )
                }
            }
        }

        // This catches a null from the store or lookup, and also a file that has gone from disk
        // since it was written.
        if (file == null || !file.exists()) {
            FileLogger.w("PhotoCacheFetcher", "L2 大图文件仍不可用(落盘失败): $filename")
            throw PhotoLoadException(PhotoLoadError.UNAVAILABLE)
        }
        return file
    }

    /**
     * 缩略图加载：先查 L1 → miss 则通过 PTP（需活跃会话）下载 → 写入 L1 → 返回。
     */
    private suspend fun fetchThumbnail(
        cache: PhotoCacheManager,
        filename: String,
    ): FetchResult {
        // The first L1 check; the PTP path below runs only on a miss with a positive handle and a
        // live session.
        var bitmap = cache.getThumbnail(filename)
        val key = request.resolveKey()
        if (bitmap == null && key.objectHandle > 0L) {
            val session = sessionProvider()
            if (session != null) {
                val thumbBytes = try {
                    // A pending load of the same thumbnail is awaited under the session transfer
                    // lock instead of sending a second request, and L1 is checked again
                    // afterwards.
                    if (cache.hasPendingThumbnail(filename)) {
                        cache.awaitThumbnail(filename, session.transferLock) { session.beginTransfer(key) }
                        session.endTransfer(key)
                    }
                    bitmap = cache.getThumbnail(filename)
                    if (bitmap == null) {
                        if (key.cameraSessionId == 0L && session.cameraModel == CameraBrand.CANON) {
                            throw PhotoLoadException(SourceUnavailable)
                        }
                        session.downloadThumbnail(key)
                    } else {
                        null
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    FileLogger.w("PhotoCacheFetcher", "L1 缩略图 PTP 下载失败: $filename, handle=${request.objectHandle}", e)
                    // The order matters: an existing PhotoLoadException is kept, a closed session
                    // becomes SessionClosed, and anything else is wrapped as TransferError.
                    if (e is PhotoLoadException) {
                        throw e
                    }
                    if (session.isClosed()) {
                        throw PhotoLoadException(SessionClosed)
                    }
                    throw PhotoLoadException(
                        TransferError(e),
                    )
                }
                // thumbBytes is null when the awaited pending load already filled L1.
                if (thumbBytes != null) {
                    if (!cache.putThumbnail(filename, null, thumbBytes)) {
                        val error = ThumbnailException("缩略图无法解码或缓存写入失败", 0)
                        val connection = session.session
                        // The failure is reported only while the connection generation still
                        // equals the key's session id, so a newer connection is not charged for
                        // it.
                        if (connection != null && connection.generation == key.cameraSessionId) {
                            (session.session as? SonyCameraManager)?.reportThumbnailFailure(key, error)
                        }
                        throw PhotoLoadException(TransferError(error))
                    }
                    bitmap = cache.getThumbnail(filename)
                }
            }
        }
        // This is reached when there was no session, a non-positive handle, or still no bitmap
        // after loading.
        if (bitmap == null) {
            throw PhotoLoadException(
                PhotoLoadError.UNAVAILABLE,
            )
        }
        // The source is MEMORY because the bitmap comes from the L1 thumbnail cache.
        return DrawableResult(
            drawable = BitmapDrawable(context.context.resources, bitmap),
            isSampled = false,
            dataSource = DataSource.MEMORY,
        )
    }
}
