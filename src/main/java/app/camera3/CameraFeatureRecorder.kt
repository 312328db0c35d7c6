/*
 * One class serves three roles, chosen by the constructor used: a camera feature record store
 * backed by SharedPreferences and Gson, a per-cameraCode template selection store backed by
 * PreferenceStore and in-memory MutableStateFlows, and an OkHttp callback that resumes a coroutine
 * continuation with an upload's outcome. The fields target and helper hold different objects in
 * each role, and each method casts them to what its role needs, so a method may only be called on
 * an instance built by the matching constructor. Feature records are loaded as a whole map, merged
 * one entry at a time through mergeSupport, and written back as one JSON string. Template state
 * changes go through a compare-and-set loop, and each real change is persisted as canonical JSON
 * or as a removed key.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import com.example.paimalink.models.SupportType
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.transfer2.TemplateChoice
import app.transfer2.TokenVerifier
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import app.camera.cache.CameraFeatureRecord
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 相机功能记录管理器
 *
 * 负责记录和管理相机功能支持信息，支持：
 * - 区分品牌+相机代码组合
 * - 记录功能探测结果
 * - 功能升级（禁止降级）
 */
class CameraFeatureRecorder : Callback {

    // 记录器：SharedPreferences / 状态存储：PreferenceStore / 上传回调：CancellableContinuation
    @JvmField
    val target: Any

    // 记录器：Gson / 状态存储：状态流缓存 / 上传回调：FileUploader
    @JvmField
    val helper: Any

    /**
     * Record-store role, which getInstance builds from the application context.
     */
    constructor(context: Context) {
        target = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        helper = Gson()
    }

    /**
     * Template-state role: the map starts empty, and entryFor creates each flow on first request
     * as AutoTemplateSelection.
     */
    constructor(store: PreferenceStore) {
        target = store
        helper = ConcurrentHashMap<String, MutableStateFlow<TemplateSelection>>()
    }

    /**
     * Upload-callback role: onFailure or onResponse resumes the given continuation at most once,
     * and only while it is still active.
     */
    constructor(continuation: CancellableContinuation<Boolean>, uploader: FileUploader) {
        target = continuation
        helper = uploader
    }

    companion object {
        private const val PREFS_NAME = "camera_feature_records"
        private const val KEY_RECORDS = "records"

        @Volatile
        private var INSTANCE: CameraFeatureRecorder? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): CameraFeatureRecorder {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each creating one;
            // applicationContext keeps no Activity alive.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CameraFeatureRecorder(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * A separate singleton from INSTANCE, guarded by the same companion lock.
         */
        @Volatile
        private var TEMPLATES: CameraFeatureRecorder? = null

        /** The state store of the template chosen per paired PC (the picker's choice, its invalidations). */
        fun templateStore(context: Context): CameraFeatureRecorder = TEMPLATES ?: synchronized(this) {
            TEMPLATES ?: CameraFeatureRecorder(PreferenceStore(
                context.applicationContext.getSharedPreferences("transfer_template_selection", Context.MODE_PRIVATE)
            )).also { TEMPLATES = it }
        }

        /**
         * 取出状态中的模板，无模板时返回 null
         */
        @JvmStatic
        fun templateOf(selection: TemplateSelection): TemplateChoice? = when (selection) {
            is AutoTemplateSelection -> null
            is ChosenOutcome -> selection.choice
            is StaleOutcome -> selection.choice
        }

        /**
         * 合并功能支持状态（只升级，不降级）
         *
         * 规则：
         * - YES 优先级最高
         * - NO 优先级次之
         * - UNKNOWN 最低
         * - 只允许从低到高的升级，不允许降级
         */
        @JvmStatic
        fun mergeSupport(existing: SupportType, new: SupportType): SupportType {
            // Worked cases: NO then YES gives YES, YES then NO stays YES, UNKNOWN then NO gives
            // NO, and UNKNOWN with UNKNOWN stays UNKNOWN, so a YES is never lost and a NO gives
            // way only to YES.
            return when {
                // 如果任一为 YES，结果为 YES
                existing == SupportType.YES || new == SupportType.YES -> SupportType.YES
                // 如果任一为 NO，结果为 NO
                existing == SupportType.NO || new == SupportType.NO -> SupportType.NO
                // 否则为 UNKNOWN
                else -> SupportType.UNKNOWN
            }
        }
    }

    /**
     * 记录相机功能
     *
     * @param cameraCode 相机代码
     * @param modelName 相机型号名称
     * @param modelBrand 相机品牌
     * @param firmwareVersion 固件版本
     * @param supportReadTfCard 是否支持读取TF卡
     * @param supportFtp 是否支持FTP上传
     * @param supportUploadOnShot 是否支持边拍边传
     * @param supportLiveView 是否支持实时取景
     * @param supportRemoteCapture 是否支持远程拍照
     */
    fun recordCameraFeatures(
        cameraCode: String,
        modelName: String,
        modelBrand: String,
        firmwareVersion: String? = null,
        supportReadTfCard: SupportType = SupportType.UNKNOWN,
        supportFtp: SupportType = SupportType.UNKNOWN,
        supportUploadOnShot: SupportType = SupportType.UNKNOWN,
        supportLiveView: SupportType = SupportType.UNKNOWN,
        supportRemoteCapture: SupportType = SupportType.UNKNOWN
    ) {
        FileLogger.i(
            "CameraFeatureRecorder",
            "记录相机功能: brand=$modelBrand, model=$modelName, code=$cameraCode"
        )

        // Each call loads the full map, changes one entry, and writes the full map back.
        val mutableMap: MutableMap<String, CameraFeatureRecord> = loadRecords().toMutableMap()
        // Brand "brandA" with code "100" gives key "brandA_100", so the same code under two brands
        // stays as two records.
        val recordKey = "${modelBrand}_${cameraCode}"

        val existingRecord = mutableMap[recordKey]

        val updatedRecord = if (existingRecord != null) {
            FileLogger.i("CameraFeatureRecorder", "更新现有相机记录: $recordKey")
            // modelName is replaced outright, firmwareVersion keeps the old value when null is
            // passed, and each flag is merged so it cannot be downgraded.
            existingRecord.copy(
                modelName = modelName,
                firmwareVersion = firmwareVersion ?: existingRecord.firmwareVersion,
                supportReadTfCard = mergeSupport(existingRecord.supportReadTfCard, supportReadTfCard),
                supportFtp = mergeSupport(existingRecord.supportFtp, supportFtp),
                supportUploadOnShot = mergeSupport(existingRecord.supportUploadOnShot, supportUploadOnShot),
                supportLiveView = mergeSupport(existingRecord.supportLiveView, supportLiveView),
                supportRemoteCapture = mergeSupport(existingRecord.supportRemoteCapture, supportRemoteCapture),
                lastUpdateTime = System.currentTimeMillis(),
                reported = false // 重置上报状态，等待下次上报
            )
        } else {
            FileLogger.i("CameraFeatureRecorder", "创建新相机记录: $recordKey")
            CameraFeatureRecord(
                modelCode = cameraCode,
                modelName = modelName,
                modelBrand = modelBrand,
                firmwareVersion = firmwareVersion,
                supportReadTfCard = supportReadTfCard,
                supportFtp = supportFtp,
                supportUploadOnShot = supportUploadOnShot,
                supportLiveView = supportLiveView,
                supportRemoteCapture = supportRemoteCapture,
                lastUpdateTime = System.currentTimeMillis(),
                reported = false // 新记录，等待上报
            )
        }

        mutableMap[recordKey] = updatedRecord
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following loadRecords sees this JSON.
        val json = (helper as Gson).toJson(mutableMap)
        (target as SharedPreferences).edit().putString(KEY_RECORDS, json).apply()

        FileLogger.i(
            "CameraFeatureRecorder",
            "相机功能记录完成: " +
                    "TF卡=${updatedRecord.supportReadTfCard}, " +
                    "FTP=${updatedRecord.supportFtp}, " +
                    "边拍边传=${updatedRecord.supportUploadOnShot}, " +
                    "LiveView=${updatedRecord.supportLiveView}, " +
                    "远程拍照=${updatedRecord.supportRemoteCapture}"
        )
    }

    /**
     * 加载所有记录
     */
    fun loadRecords(): Map<String, CameraFeatureRecord> {
        // Both a missing key and unparseable JSON give an empty map, so the next
        // recordCameraFeatures call writes a map holding only its own record.
        val json = (target as SharedPreferences).getString(KEY_RECORDS, null) ?: return emptyMap()
        return try {
            // The TypeToken keeps the generic Map type, so Gson builds CameraFeatureRecord values
            // instead of plain maps.
            val type = object : TypeToken<Map<String, CameraFeatureRecord>>() {}.type
            (helper as Gson).fromJson<Map<String, CameraFeatureRecord>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            FileLogger.e("CameraFeatureRecorder", "读取相机记录失败: ${e.message}", e)
            emptyMap()
        }
    }

    /**
     * 获取所有未上报的记录
     */
    fun getPendingRecords(): List<CameraFeatureRecord> {
        // New and updated records both have reported set to false, so both show up here until
        // something marks them reported.
        return loadRecords().values.filter { !it.reported }
    }

    /**
     * 获取指定 cameraCode 的状态流，不存在时创建。
     */
    @Suppress("UNCHECKED_CAST")
    fun entryFor(cameraCode: String): MutableStateFlow<TemplateSelection> {
        // This cast holds only for an instance from templateStore.
        val entries = helper as ConcurrentHashMap<String, MutableStateFlow<TemplateSelection>>
        // computeIfAbsent creates at most one flow per cameraCode, starting with no template.
        return entries.computeIfAbsent(cameraCode) {
            MutableStateFlow(AutoTemplateSelection)
        }
    }

    /**
     * 函数式状态转换（无 lock 版本）。
     * 状态发生变化时写入存储。
     */
    fun updateEntry(cameraCode: String, transform: (TemplateSelection) -> TemplateSelection) {
        // transform may run several times when another thread changes the flow between the read
        // and compareAndSet, so it must have no side effects.
        val entry = entryFor(cameraCode)
        var oldState: TemplateSelection
        var newState: TemplateSelection
        var changed: Boolean

        // 无锁 CAS 循环
        do {
            oldState = entry.value
            newState = transform(oldState)
            // changed comes from the attempt whose compareAndSet succeeded.
            changed = newState != oldState
        } while (!entry.compareAndSet(oldState, newState))

        // An unchanged state writes nothing.
        if (!changed) return

        // 状态变化时写入存储
        val p = target as PreferenceStore
        // entry.value is read again instead of newState, so when another update lands after the
        // CAS, the stored value follows the latest state.
        val current = entry.value
        val template = templateOf(current)
        var stored: String? = null
        if (template != null) {
            // stale_code is set only for StaleOutcome; for ChosenOutcome it is null.
            val staleCode = (current as? StaleOutcome)?.code
            val json = TokenVerifier.jsonObjectOf(
                "template_id" to template.templateId,
                "revision" to template.revision,
                "name" to template.name,
                "frame_count" to template.frameCount,
                "stale_code" to staleCode
            )
            // The stored string is the UTF-8 decoding of the bytes from
            // TokenVerifier.canonicalBytes for this object.
            stored = String(TokenVerifier.canonicalBytes(json), Charsets.UTF_8)
        }
        val editor = p.preferences.edit()
        // A state with no template deletes the key, so AutoTemplateSelection and ChosenOutcome(null) both leave
        // nothing stored for this cameraCode.
        if (stored == null) editor.remove(cameraCode) else editor.putString(cameraCode, stored)
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: Call, e: IOException) {
        val continuation = target as CancellableContinuation<Boolean>
        // A cancelled continuation is not resumed, and the failure is dropped.
        if (continuation.isActive) {
            continuation.resumeWith(Result.failure(e))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call, response: Response) {
        val uploader = helper as FileUploader
        val result: Result<Boolean> = try {
            // use closes the response on both paths, including when the exception below is thrown.
            response.use {
                FileLogger.i(uploader.tag, "上传响应码: ${response.code}")
                // Only 200 counts as success, so 201 or 204 also fail; a 500 with a blank body
                // gives the message "HTTP 500".
                if (response.code != 200) {
                    val body = response.body?.string() ?: ""
                    val message = if (body.isBlank()) "HTTP ${response.code}" else body
                    FileLogger.e(uploader.tag, "服务器错误响应: $message")
                    throw UploadHttpException(response.code, message)
                }
                // With no listener set, the call is skipped and the result is still success.
                uploader.listener?.onComplete(null)
            }
            Result.success(true)
        } catch (t: Throwable) {
            // Catching Throwable also turns failures from reading the body or from the listener
            // into a failed result, so the continuation is never left waiting.
            Result.failure(t)
        }
        val continuation = target as CancellableContinuation<Boolean>
        // The same isActive guard as onFailure applies, so a result that arrives after
        // cancellation is discarded.
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
