/*
 * Pulls a Lumix capture held in camera RAM onto the phone and runs delayed follow-up work.
 * persistLumixRamCapture goes through fetchAndStoreRaw, which calls fetchRawImage (read, size
 * check, write to a file) and then storeRawImage (put into the photo cache). A null at any step
 * ends the chain with null. probeAfterDelay and runDisconnectHandler both wait first, then act
 * only if shared state, checked under a lock, still matches what they were started for.
 */
package app.camera

import app.camera.cache.CacheFileNames
import app.camera.cache.PhotoMetadata
import app.camera.session.LumixCameraSession
import app.camera.session.RawImageLoader
import kotlin.jvm.internal.Ref
import app.camera.session.LumixCapture
import app.camera.session.TransferRange
import app.camera3.CameraStatusToast
import app.camera3.ConnectionPhase
import app.camera3.UsbConnectionHandler
import f4.ItemLoader
import com.example.paimalink.util.FileLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** The Lumix RAM capture [handle] of [session], read and kept in the cache's lumix_ram folder (the session's image reader). */
suspend fun UsbCameraSession.persistLumixRamCapture(session: LumixCameraSession, handle: Long): PhotoInfo? =
    fetchAndStoreRaw(session, handle, 0L, java.io.File(context.cacheDir, "lumix_ram").path) as PhotoInfo?

suspend fun UsbCameraSession.fetchAndStoreRaw(session: LumixCameraSession, photoHandle: Long, imageSize: Long, outputDirectory: String): Any? {
    val item = fetchRawImage(session, photoHandle, imageSize, outputDirectory) ?: return null
    return storeRawImage(session, item.first, item.second)
}

/**
 * 读取 RAM 中的原图（[RawImageLoader]：ObjectInfo 经 [CandidateFilter] 过滤，再 GetObject 与复核），
 * 并写到 [outputDirectory]；读不到、大小不符或写失败时为 null。
 */
private suspend fun UsbCameraSession.fetchRawImage(session: LumixCameraSession, photoHandle: Long, imageSize: Long, outputDirectory: String): Pair<PhotoInfo, ByteArray>? {
    // The loader gets a fresh CandidateFilter bound to this session's generation. Its result
    // carries object info from before and after the transfer, and the later info wins when
    // present.
    val read = RawImageLoader(session, photoHandle, CandidateFilter(this, session, session.generation, Ref.ObjectRef())).load()
    val info = read.after ?: read.before ?: return null
    // A caller size of zero or less falls back to the camera's reported size;
    // persistLumixRamCapture passes 0L, so its check uses info.size.
    val size = if (imageSize > 0L) imageSize else info.size
    val bytes = read.bytes ?: return null
    // A size of zero skips the check; expecting 5000 bytes but getting 4096 logs the mismatch and
    // returns null before anything is written.
    if (size > 0L && bytes.size.toLong() != size) {
        FileLogger.w(logTag, "Lumix RAM 原图大小不符: handle=$photoHandle, expected=$size, actual=${bytes.size}")
        return null
    }
    val file = File(outputDirectory, info.filename)
    // Creating parent folders lets the first write into a new directory succeed; writeBytes
    // replaces any older file of the same name.
    file.parentFile?.mkdirs()
    file.writeBytes(bytes)
    // Size comes from the bytes actually read, and captureDate is the phone's clock at save time,
    // not a camera timestamp.
    val photo = PhotoInfo(
        objectHandle = photoHandle, filename = info.filename, size = bytes.size.toLong(),
        captureDate = System.currentTimeMillis(), thumbnailData = null,
        format = info.format, storageId = info.storageId, lumixRamLocalOnly = true
    )
    return photo to bytes
}

/** 把读到的原图放进照片缓存（网格从这里取图），仍属当前会话时返回它的 PhotoInfo。 */
internal suspend fun UsbCameraSession.storeRawImage(session: LumixCameraSession, photo: PhotoInfo, bytes: ByteArray): PhotoInfo? {
    // Identity comparison: if the session was replaced while reading, the image is dropped rather
    // than cached for a stale session.
    if (activeSession !== session) return null
    val key = CacheFileNames.cacheFileName(photo.filename, photo.size)
    // A missing registry and a null from writeFullImage both end in null, so the caller sees the
    // image as not cached.
    getDownloadRegistry()?.writeFullImage(key, bytes) {
        PhotoMetadata(
            photo.filename, photo.captureDate, System.currentTimeMillis(),
            objectHandle = photo.objectHandle, size = photo.size, storageId = photo.storageId,
            cameraSessionId = session.generation
        )
    } ?: return null
    FileLogger.i(logTag, "Lumix RAM 原图已缓存: ${photo.filename}")
    return photo
}

suspend fun CoroutineScope.probeAfterDelay(delayMillis: Long, config: ItemLoader<Long, Long>, photoHandle: Long, state: TransferRange) {
    delay(delayMillis)
    // 仅当该句柄仍对应本协程的状态且满足条件时，才标记完成并发送请求
    val ready = synchronized(config) {
        // A newer probe for the same handle replaces the entry or its job, so this older coroutine
        // then returns without sending.
        if (config.entries[photoHandle] !== state || state.job !== this.coroutineContext[Job]) return@synchronized false
        if (!config.loader(state.start, photoHandle, state.end)) return@synchronized false
        // Clearing the job and setting done inside the lock keeps a concurrent probe from also
        // passing the checks.
        state.job = null
        state.done = true
        true
    }
    if (!ready) return
    // The send happens after the lock is released and uses the state's end value.
    config.send(LumixCapture(49416, photoHandle, null, state.end, true))
}

suspend fun UsbConnectionHandler.runDisconnectHandler(beforeAttachGeneration: Long) {
    delay(500L)
    // The 500 ms wait gives a reconnect time to change the phase or generation; the toast appears
    // only if neither happened.
    val stillIdle = mutex.withLock { generation == beforeAttachGeneration && state == ConnectionPhase.IDLE }
    if (stillIdle)
        post(CameraStatusToast(this, 11))
    else
        FileLogger.i("USBConnectionHandler", "USB协调器: 断开提示已取消，连接正在恢复或已有新事件")
}
