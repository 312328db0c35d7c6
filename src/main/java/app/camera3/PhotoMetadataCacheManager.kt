package app.camera3

import android.content.Context
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 照片元数据缓存：内存 LRU（最多 5000 条，按 objectHandle）加句柄指纹，随传输页持久化到磁盘，
 * 下次连接同一张卡时免去逐张读取 ObjectInfo。
 */
class PhotoMetadataCacheManager(private val context: Context) {

    data class CacheStats(val memoryCacheSize: Int, val fingerprintCount: Int, val diskFileBytes: Long)

    val mutex = Mutex()
    val metadataCache = PhotoMetadataLruCache(MAX_ENTRIES)
    val fingerprints = mutableMapOf<Int, HandleFingerprint>()

    fun cacheFile(): File = File(context.filesDir, CACHE_FILE_NAME)

    /** 读取磁盘缓存；文件不存在或损坏时保持空缓存。 */
    suspend fun loadFromDisk() = withContext(Dispatchers.IO) {
        val file = cacheFile()
        if (!file.exists()) return@withContext
        try {
            val json = JSONObject(file.readText())
            val metadataArray = json.optJSONArray("metadataArray") ?: JSONArray()
            val fingerprintArray = json.optJSONArray("fingerprintArray") ?: JSONArray()
            mutex.withLock {
                for (i in 0 until metadataArray.length()) {
                    val o = metadataArray.getJSONObject(i)
                    val entry = CachedPhotoMetadata(
                        objectHandle = o.getLong("objectHandle"),
                        filename = o.getString("filename"),
                        fileSize = o.getLong("fileSize"),
                        formatCode = o.getInt("formatCode"),
                        captureDate = o.getLong("captureDate"),
                        isPhoto = o.getBoolean("isPhoto"),
                        storageId = o.getInt("storageId"),
                        cachedAt = o.getLong("cachedAt")
                    )
                    metadataCache.put(entry.objectHandle, entry)
                }
                for (i in 0 until fingerprintArray.length()) {
                    val o = fingerprintArray.getJSONObject(i)
                    val fingerprint = HandleFingerprint(
                        storageId = o.getInt("storageId"),
                        handleCount = o.getInt("handleCount"),
                        firstHandle = o.getLong("firstHandle"),
                        lastHandle = o.getLong("lastHandle"),
                        hash = o.getString("hash"),
                        createdAt = o.optLong("createdAt", System.currentTimeMillis())
                    )
                    fingerprints[fingerprint.storageId] = fingerprint
                }
            }
            FileLogger.i(TAG, "从磁盘加载缓存: ${metadataArray.length()} 条元数据, ${fingerprintArray.length()} 个指纹")
        } catch (e: Exception) {
            FileLogger.e(TAG, "缓存加载失败", e)
        }
    }

    /** 先写临时文件再替换缓存文件，写入失败时保留旧缓存。 */
    suspend fun saveToDisk() = withContext(Dispatchers.IO) {
        val (metadata, prints) = mutex.withLock { metadataCache.snapshot() to fingerprints.toMap() }
        try {
            val metadataArray = JSONArray().apply { metadata.values.forEach { put(it.toJson()) } }
            val fingerprintArray = JSONArray().apply { prints.values.forEach { put(it.toJson()) } }
            val json = JSONObject()
                .put("version", 2)
                .put("metadataCount", metadataArray.length())
                .put("metadataArray", metadataArray)
                .put("fingerprintCount", fingerprintArray.length())
                .put("fingerprintArray", fingerprintArray)
            val tempFile = File(cacheFile().parentFile, cacheFile().name + ".tmp")
            tempFile.writeText(json.toString())
            if (!tempFile.renameTo(cacheFile())) {
                tempFile.copyTo(cacheFile(), overwrite = true)
                tempFile.delete()
            }
            FileLogger.i(TAG, "✅ 缓存已保存到磁盘: ${metadataArray.length()} 条元数据, ${fingerprintArray.length()} 个指纹")
        } catch (e: Exception) {
            FileLogger.e(TAG, "缓存持久化失败", e)
        }
    }

    fun getCacheStats() = CacheStats(metadataCache.size(), fingerprints.size, cacheFile().length())

    companion object {
        private const val TAG = "PhotoMetadataCacheManager"
        private const val MAX_ENTRIES = 5000
        private const val CACHE_FILE_NAME = "photo_metadata_cache.json"
    }
}
