/*
 * Keeps a record of the last successful connection in SharedPreferences, checks imported photos by
 * decoding their bounds, and reads the paired receiver from a secure store for the CacheCard
 * template calls. The constructor decides the role. The two untyped fields prefs and gson hold
 * either SharedPreferences and Gson, a template key and a SecurePairingStore, or a Uri and a
 * callback. Each method casts them back to the type it needs. On an instance built for another
 * role, that cast fails; some methods catch and log the failure, and others throw it.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.widget.SecurePairingStore
import app.camera.cache.ServerConnectionCache
import app.photo.util.DiagnosticUtil
import app.photo.util.PhotoUtils
import app.transfer2.TokenVerifier
import app.transfer2.TransferV2Client
import app.transfer3.onPhotoCaptured
import app.transfer3.onPhotosSelected
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 服务器连接缓存管理器
 *
 * 功能：
 * - 在 SharedPreferences 中缓存最近一次成功连接的信息（SSID、IP、协议、成功次数）
 * - 从导入的照片数据中提取照片信息
 * - 读取模板中的配对信息
 */
class ServerConnectionCacheManager : CacheCard {

    /**
     * Holds the application context in the template role, the activity itself in the import role,
     * and the given context unchanged in the connection-cache role.
     */
    val context: Context

    // 连接缓存时为 SharedPreferences，读取配对信息时为模板键，导入照片时为待拍照片的 Uri
    var prefs: Any? = null

    // 连接缓存时为 Gson，读取配对信息时为安全存储实例，导入照片时为导入完成回调
    var gson: Any? = null

    /**
     * In the template role, prefs holds the store key that readPairingInfo passes to
     * TransferV2Client.hostKey, and gson holds a SecurePairingStore built on the application
     * context.
     */
    constructor(context: Context, storeKey: String) {
        prefs = storeKey
        this.context = context.applicationContext
        gson = SecurePairingStore(this.context)
    }

    /**
     * prefs and gson stay null here, so pendingCameraUri and onPhotosImported read null until some
     * other code assigns those public vars.
     */
    constructor(activity: TransferActivity) {
        context = activity
    }

    /**
     * The connection-cache role uses a private preferences file and a default Gson.
     */
    constructor(context: Context) {
        this.context = context
        prefs = context.getSharedPreferences("server_connection_cache", Context.MODE_PRIVATE)
        gson = Gson()
    }

    /**
     * 保存连接成功的缓存
     * @param protocol 连接使用的协议类型
     * @param ssid 连接成功时的 WiFi SSID
     * @param ip 连接成功的服务器 IP
     */
    fun saveConnectionCache(protocol: Int, ssid: String, ip: String) {
        // These casts run before the try block. Unless prefs is SharedPreferences and gson is
        // Gson, the ClassCastException reaches the caller instead of being logged.
        val gson = this.gson as Gson
        val prefs = this.prefs as SharedPreferences
        try {
            val now = System.currentTimeMillis()
            val existingCache = try {
                val json = prefs.getString("cached_connection", null)
                if (json != null) gson.fromJson(json, ServerConnectionCache::class.java) else null
            } catch (e: Exception) {
                null
            }

            // 同一服务器 IP 时按协议记录决定是否累加成功次数，否则重置为 1
            val sameIp = existingCache?.serverIp == ip
            // Example, with the same IP and a stored record of protocol 1, SSID A, count 3: saving
            // protocol 1 on SSID A gives 4, on SSID B gives 1, and saving protocol 2 gives 1.
            // Saving protocol 2 over a stored protocol other than 1 counts up whatever the SSID. A
            // different IP or unreadable stored JSON gives 1.
            var newSuccessCount = 1
            if (sameIp) {
                val existing = existingCache!!
                if (protocol == 2) {
                    if (existing.protocol != 1) {
                        newSuccessCount = existing.successCount + 1
                    }
                } else if (existing.protocol != 2 && existing.wifiSsid == ssid) {
                    newSuccessCount = existing.successCount + 1
                }
            }

            // Both timestamps take the same now value. The new record replaces the old one
            // entirely under a single key, and apply writes it to disk asynchronously.
            val cache = ServerConnectionCache(
                wifiSsid = ssid,
                serverIp = ip,
                lastConnectedTime = now,
                lastVerifiedTime = now,
                successCount = newSuccessCount,
                protocol = protocol
            )
            val json = gson.toJson(cache)
            prefs.edit().putString("cached_connection", json).apply()
            FileLogger.i("ServerConnectionCacheManager", "连接缓存已保存，协议=$protocol，成功次数=$newSuccessCount")
        } catch (e: Exception) {
            FileLogger.e("ServerConnectionCacheManager", "保存缓存失败: ${e.message}", e)
        }
    }

    /**
     * 从照片数据中提取导入信息，无法解码时返回 null
     */
    fun extractPhotoInfo(uri: Uri, bytes: ByteArray): ImportedPhotoInfo? {
        // This cast sits outside the try block, so context must be a TransferActivity. Any later
        // failure is logged and returns null.
        val activity = context as TransferActivity
        return try {
            val fileInfo = PhotoUtils.extractFileName(activity, uri)
            // When the name cannot be resolved, a timestamped .jpg name is used, whatever the real
            // format is.
            val fileName = if (fileInfo != null) fileInfo.fullName else "imported_${System.currentTimeMillis()}.jpg"
            val size = bytes.size.toLong()
            val mimeType = activity.contentResolver.getType(uri)
            val options = BitmapFactory.Options()
            // A bounds-only decode reads the image dimensions without allocating pixels. A
            // non-positive width or height marks the bytes as not decodable.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (options.outWidth > 0 && options.outHeight > 0) {
                ImportedPhotoInfo(bytes, fileName, size, mimeType)
            } else {
                FileLogger.e("PhotoImportManager", "照片无法解码（损坏或非图片），跳过: $fileName")
                null
            }
        } catch (e: Exception) {
            FileLogger.e("PhotoImportManager", "提取照片信息失败", e)
            null
        }
    }

    /**
     * 读取配对信息，失败时返回 null
     */
    override val appContext: Context get() = context

    override val invalidationStore: CameraFeatureRecorder get() = CameraFeatureRecorder.templateStore(context)

    // The receiver this queue's PC is paired as
    override fun activeAccountId(): String? = readPairingInfo()

    /**
     * Copies the task ids into an ArrayList and passes them to SecureTemplateSync with 0 as the
     * last argument. It then runs that object as a suspend lambda inside this coroutineScope and
     * casts the untyped result to the map. A result that is not a Map fails at that cast.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun fetchDispatchStates(tasks: List<UploadTask>): Map<String, String> = coroutineScope {
        (SecureTemplateSync(this@ServerConnectionCacheManager, ArrayList(tasks.map { it.id }), null, 0) as suspend CoroutineScope.() -> Any?)(this)
    } as Map<String, String>

    @Suppress("UNCHECKED_CAST")
    override suspend fun releaseTemplates(taskIds: List<String>) {
        // Makes the same SecureTemplateSync call with 1 as the last argument and discards the
        // result.
        coroutineScope { (SecureTemplateSync(this@ServerConnectionCacheManager, ArrayList(taskIds), null, 1) as suspend CoroutineScope.() -> Any?)(this) }
    }

    /**
     * Looks up the pairing under the key derived from the stored template key. It takes the second
     * dot-separated segment of the pairing's parent field, URL-safe Base64-decodes and parses it,
     * and returns its receiver_id. A missing pairing yields null directly. Any thrown error,
     * including an out-of-range segment index or a wrong-role cast, is logged by class name only
     * and also yields null.
     */
    override fun readPairingInfo(): String? {
        return runCatching {
            // The receiver named by the PC's stored parent grant, read as PhoneTransferClient.receiverId does
            (gson as SecurePairingStore).read(TransferV2Client.hostKey(prefs as String))?.let { pairing ->
                val parent = TokenVerifier.getStringField(pairing, "parent").split(".")[1]
                TokenVerifier.getStringField(TokenVerifier.parseJson(DiagnosticUtil.decodeUrlSafeBase64(parent, null), false), "receiver_id")
            }
        }.onFailure {
            FileLogger.w("SecureTemplateBridge", "读取配对信息失败: ${it.javaClass.simpleName}")
        }.getOrNull()
    }

    /**
     * 在主线程提示消息
     */
    fun postToUiThread(message: String) {
        (context as TransferActivity).runOnUiThread {
            // runOnUiThread runs the toast immediately on the main thread and posts it otherwise,
            // so any thread may call this method. The cast above still requires context to be a
            // TransferActivity.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Photo import, on instances built from a TransferActivity
    val pendingCameraUri: Uri? get() = prefs as Uri?

    @Suppress("UNCHECKED_CAST")
    val onPhotosImported: ((List<ImportedPhotoInfo>) -> Unit)? get() = gson as ((List<ImportedPhotoInfo>) -> Unit)?

    fun handleMediaSelectionResult(uris: List<Uri>) = onPhotosSelected(context as TransferActivity, uris)

    /**
     * Both handlers pass the activity to the app.transfer3 import functions and throw
     * ClassCastException unless context is a TransferActivity.
     */
    fun handleCameraResult(success: Boolean) = onPhotoCaptured(context as TransferActivity, success)

    /**
     * 清除缓存
     */
    fun clearCache() {
        // Unlike in saveConnectionCache, the cast here sits inside the try block, so a wrong-role
        // instance only logs an error.
        try {
            (prefs as SharedPreferences).edit().remove("cached_connection").apply()
            FileLogger.i("ServerConnectionCacheManager", "缓存已清除")
        } catch (e: Exception) {
            FileLogger.e("ServerConnectionCacheManager", "清除缓存失败: ${e.message}", e)
        }
    }

    companion object {
        /**
         * This is a plain mutable slot that this class never assigns, so it stays null until other
         * code sets it.
         */
        var instance: ServerConnectionCacheManager? = null
    }
}
