/*
 * A suspend function object whose job is fixed by the constructor used. The MutableState
 * constructor (kind 0) retries a failed page: when doNotPrint is true and the failed flag is set,
 * it clears the flag and the error and bumps the reload key. The manager constructor (kind 1)
 * writes the doNotPrint flag into a photo's cache entry and returns whether the write happened.
 * Keys starting with "v3_" go through the manifest store under a per-key lock. All other keys go
 * through a legacy .meta.json file under the cache manager's shared lock.
 */
package com.example.paimalink.ui.screen

import androidx.compose.runtime.MutableState
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import photo.getPhotoNames
import app.transfer.Manifest

@Suppress("unused")
class PhotoNoPrintUpdater : suspend (CoroutineScope) -> Any? {
    /**
     * kind selects the branch in invoke, and source, holder and settings hold different types per
     * kind; invoke casts them back.
     */
    val kind: Int
    val source: Any?
    val holder: Any?
    val request: GridPhotoItem
    val doNotPrint: Boolean
    val settings: Any?

    constructor(
        manager: PhotoCacheManager,
        photo: CurrentPhoto,
        request: GridPhotoItem,
        doNotPrint: Boolean,
        metadata: PhotoMetadata
    ) {
        kind = 1
        source = manager
        holder = photo
        this.request = request
        this.doNotPrint = doNotPrint
        settings = metadata
    }

    constructor(
        doNotPrint: Boolean,
        request: GridPhotoItem,
        failed: MutableState<*>,
        error: MutableState<*>,
        reloadKey: MutableState<*>
    ) {
        kind = 0
        this.doNotPrint = doNotPrint
        this.request = request
        source = failed
        holder = error
        settings = reloadKey
    }

    @Suppress("UNCHECKED_CAST")
    override suspend operator fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                val reloadKey = settings as MutableState<Int>
                val p = source as MutableState<Boolean>
                val failed = request

                // 失败页重新进入时自动重试
                if (doNotPrint && p.value) {
                    FileLogger.i("LargeImageScreen", "失败页重新进入，自动重试: " + failed.filename)
                    p.value = false
                    // 清除错误并递增 key 以重新加载
                    (holder as MutableState<Any?>).value = null
                    // Each retry raises the key by one, for example from 2 to 3.
                    reloadKey.value = reloadKey.value + 1
                }
                return Unit
            }
            else -> {
                val manager = source as PhotoCacheManager
                val photo = holder as CurrentPhoto
                val metadata = settings as PhotoMetadata
                // 1. 获取 Manifest 键名
                val candidates = getPhotoNames(photo, request, emptyList())
                // first() throws if getPhotoNames returns an empty list; this call sits outside
                // both the runCatching and the try below, so the exception leaves invoke.
                val manifestKey = candidates.first()

                // 2. 更新 Manifest 状态（元数据）
                return if (manifestKey.startsWith("v3_")) {
                    val disk = manager.manifestStore()
                    // runCatching turns any exception inside, including requireNotNull and check
                    // failures, into a false result.
                    runCatching {
                        synchronized(disk.getLock(manifestKey)) {
                            // The metadata must carry an identity whose storage key is exactly
                            // this manifest key; otherwise the exception ends up as false.
                            val identity = requireNotNull(metadata.identity)
                            check(identity.toStorageKey() == manifestKey)
                            val existing = disk.readManifest(manifestKey)
                            // An existing manifest with no identity or a different contentVersion
                            // is left untouched, and false is returned.
                            if (existing != null) {
                                val existingIdentity = existing.metadata.identity
                                if (existingIdentity == null ||
                                    existingIdentity.contentVersion != identity.contentVersion
                                ) {
                                    return@synchronized false
                                }
                            }
                            // An existing manifest keeps its revision and other metadata; only
                            // doNotPrint changes.
                            val base = if (existing != null) {
                                existing.copy(metadata = existing.metadata.copy(doNotPrint = doNotPrint))
                            } else {
                                // A new manifest gets a random revision.
                                val photoId = UUID.randomUUID().toString()
                                Manifest(revision = photoId, metadata = metadata.copy(doNotPrint = doNotPrint))
                            }
                            disk.writeManifest(base, manifestKey)
                            true
                        }
                    }.getOrDefault(false)
                } else {
                    // 3. 更新 Legacy 缓存状态
                    try {
                        val cacheDir = manager.directory
                        val metaFile = File(cacheDir, "$manifestKey.meta.json")

                        // The legacy path uses the manager-wide lock rather than a per-key one, so
                        // all legacy updates run one at a time.
                        val result = synchronized(PhotoCacheManager.lock) {
                            // An existing meta file is reused only if it matches this photo's
                            // metadata; on a mismatch nothing is written.
                            val meta = if (metaFile.exists()) {
                                val json = JSONObject(metaFile.readText())
                                if (!PhotoCacheManager.metaMatches(json, metadata)) {
                                    FileLogger.w("PhotoCacheManager", "缓存已属于其他照片，拒绝更新不打标记: $manifestKey")
                                    return@synchronized false
                                }
                                json
                            } else {
                                // With no meta file, an existing jpg that does not match the
                                // metadata also blocks the write; with no jpg at all, fresh meta
                                // JSON is built from the metadata.
                                val jpgFile = File(manager.directory, "$manifestKey.jpg")
                                if (jpgFile.isFile && !PhotoCacheManager.imageMatches(manifestKey, jpgFile, metadata)) {
                                    return@synchronized false
                                }
                                PhotoCacheManager.buildMetaJson(metadata)
                            }
                            meta.put("doNotPrint", doNotPrint)
                            // The block returns whatever writeMetaFile returns, so a failed write
                            // gives false and skips the success log.
                            manager.writeMetaFile(metaFile, meta.toString())
                        }
                        if (result) {
                            FileLogger.i("PhotoCacheManager", "更新不打标记: $manifestKey -> $doNotPrint")
                        }
                        result
                    } catch (e: Exception) {
                        FileLogger.e("PhotoCacheManager", "更新不打标记失败: $manifestKey", e)
                        false
                    }
                }
            }
        }
    }
}
