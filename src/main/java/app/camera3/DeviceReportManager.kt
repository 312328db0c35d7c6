/*
 * Reports phone info and camera model records to the server, runs token-bearing requests,
 * registers the device and throttles repeated reports. The single dependency field holds whatever
 * helper the chosen constructor supplied. Each method casts it to the type it needs, so an
 * instance only supports the methods that match how it was built. startPeriodicReport calls
 * reportPhoneInfo and then reportPendingCameraRecords, which passes each pending record to
 * reportCameraRecord. On success, reportCameraRecord rewrites that record as reported in the
 * recorder's stored JSON.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import app.channel.EventType
import client.ApiClient
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.camera.cache.CameraFeatureRecord
import app.photo.util.DataSuccess
import app.photo.util.ExceptionFailure
import app.photo.util.ParseError
import kotlinx.coroutines.delay
import retrofit2.Response

/**
 * 设备上报管理器
 * 负责上报手机信息、相机型号等设备信息到服务器
 */
class DeviceReportManager {

    // 依构造方式不同，可为相机记录器、API 服务、令牌管理器、设备注册、互斥锁或上报去重缓存
    val dependency: Any

    /**
     * Only the API service is kept as dependency; the tokenGuard argument is not stored.
     */
    constructor(api: GalleryApiService, tokenGuard: DeviceReportManager) {
        dependency = api
    }

    // kind 为 1 时持有设备注册，否则持有相机记录器
    constructor(context: Context, kind: Int) {
        // Kind 1 keeps the DeviceRegistry that register casts to; any other kind keeps the
        // CameraFeatureRecorder used by both camera-record methods.
        when (kind) {
            1 -> {
                val registry = DeviceRegistry(context)
                DeviceRegistrySync(context.applicationContext, registry)
                val service = ApiClient.getGalleryApiService()
                val tokenManager = BindingManager.getInstance(context.applicationContext)
                val tokenGuard = DeviceReportManager(tokenManager)
                DeviceReportManager(service, tokenGuard)
                dependency = registry
            }
            else -> dependency = CameraFeatureRecorder.getInstance(context)
        }
    }

    /**
     * An instance built here serves retryWithRefresh, which casts dependency back to
     * BindingManager.
     */
    constructor(tokenManager: BindingManager) {
        dependency = tokenManager
    }

    // kind 为 5 时持有互斥锁，否则持有上报去重缓存
    constructor(kind: Int) {
        // Any kind other than 5, for example 0, gives the map that shouldReport reads and writes.
        dependency = when (kind) {
            5 -> Mutex()
            else -> LinkedHashMap<String, Long>()
        }
    }

    companion object {
        @Volatile
        var instance: DeviceReportManager? = null

        // 定期上报间隔：1 小时
        private const val REPORT_INTERVAL_MS = 60 * 60 * 1000L
    }

    /**
     * 定期上报：先上报手机信息和未上报的相机记录，之后每隔 REPORT_INTERVAL_MS 重复，直到所在协程被取消。
     */
    suspend fun startPeriodicReport() {
        while (true) {
            reportPhoneInfo()
            reportPendingCameraRecords()
            delay(REPORT_INTERVAL_MS)
        }
    }
    
    /**
     * 上报手机信息
     */
    suspend fun reportPhoneInfo() {
        FileLogger.i("DeviceReportManager", "开始上报手机信息")
        
        // The call runs on the IO dispatcher so the network request stays off the caller's thread.
        val result = withContext(Dispatchers.IO) {
            ApiClient.reportPhone()
        }
        
        // Failures are only logged, with no retry or rethrow; the next periodic pass sends the
        // phone info again.
        when (result) {
            is DataSuccess -> {
                FileLogger.i("DeviceReportManager", "手机信息上报成功: ${result.data.message}")
            }
            is ParseError -> {
                FileLogger.e("DeviceReportManager", "手机信息上报失败: ${result.message}, code=${result.code}")
            }
            is ExceptionFailure -> {
                FileLogger.e("DeviceReportManager", "手机信息上报异常: ${result.throwable.message}")
            }
        }
    }
    
    /**
     * 上报待上报的相机记录
     */
    suspend fun reportPendingCameraRecords() {
        // The cast throws ClassCastException unless this instance was built from a Context with a
        // kind other than 1.
        val recordManager = dependency as CameraFeatureRecorder
        val pendingRecords = recordManager.getPendingRecords()
        
        if (pendingRecords.isEmpty()) {
            FileLogger.i("DeviceReportManager", "没有未上报的相机记录")
            return
        }
        
        FileLogger.i("DeviceReportManager", "发现 ${pendingRecords.size} 条未上报的相机记录")
        
        // Records are reported one after another. A ParseError or ExceptionFailure for one record
        // is only logged, so the loop moves on to the next record.
        for (record in pendingRecords) {
            reportCameraRecord(record)
        }
    }
    
    /**
     * 上报单个相机记录，成功后标记为已上报
     */
    suspend fun reportCameraRecord(record: CameraFeatureRecord) {
        FileLogger.i("DeviceReportManager", "上报相机: ${record.modelBrand} ${record.modelCode}")
        
        // The record's fields are read into locals before switching to the IO dispatcher and are
        // passed unchanged as named arguments.
        val modelName = record.modelName
        val modelCode = record.modelCode
        val modelBrand = record.modelBrand
        val firmwareVersion = record.firmwareVersion
        // 转换功能支持类型
        val ftpSupport = record.supportFtp
        val liveViewSupport = record.supportLiveView
        val tfCardReadSupport = record.supportReadTfCard
        
        val result = withContext(Dispatchers.IO) {
            ApiClient.reportCamera(
                modelName = modelName,
                modelCode = modelCode,
                modelBrand = modelBrand,
                version = firmwareVersion,
                ftpSupport = ftpSupport,
                liveViewSupport = liveViewSupport,
                tfCardReadSupport = tfCardReadSupport
            )
        }
        
        when (result) {
            is DataSuccess -> {
                FileLogger.i("DeviceReportManager", "相机上报成功: ${result.data.message}, action=${result.data.action}")
                // 标记为已上报
                val recordManager = dependency as CameraFeatureRecorder
                // The whole stored map is reloaded and only the entry under this record's model
                // key is replaced by a copy with reported = true. If that key is no longer stored,
                // nothing is written.
                val uniqueId = record.getModelKey()
                val records = recordManager.loadRecords().toMutableMap()
                val storedRecord = records[uniqueId]
                if (storedRecord != null) {
                    records[uniqueId] = storedRecord.copy(reported = true)
                    // The recorder's helper and target are cast to Gson and SharedPreferences. The
                    // full map is written back under "records", and apply() saves it
                    // asynchronously.
                    val json = (recordManager.helper as Gson).toJson(records)
                    (recordManager.target as SharedPreferences).edit().putString("records", json).apply()
                    FileLogger.i("CameraFeatureRecorder", "标记相机记录为已上报: $uniqueId")
                }
            }
            is ParseError -> {
                FileLogger.e("DeviceReportManager", "相机上报失败: ${result.message}, code=${result.code}")
            }
            is ExceptionFailure -> {
                FileLogger.e("DeviceReportManager", "相机上报异常: ${result.throwable.message}")
            }
        }
    }
    
    /**
     * 携带令牌执行请求
     * 无可用令牌时按配对状态返回结果；响应为401时按响应头更新令牌
     */
    suspend fun <T> retryWithRefresh(
        operation: suspend (String) -> Response<T>
    ): CloudPrintResult {
        // This requires the BindingManager constructor, otherwise the cast fails.
        val tokenManager = dependency as BindingManager
        // 请求前的绑定
        val tokenBefore = tokenManager.credentialStateView.value?.bindingId
        
        // Fetching the token runs on the IO dispatcher, while operation itself runs on the
        // caller's dispatcher.
        val token = withContext(Dispatchers.IO) {
            tokenManager.getValidAccessToken()
        }
        // With no token the operation never runs. The result is RefreshFailedResult when paired,
        // otherwise NotBoundResult.
        if (token == null) {
            return if (tokenManager.credentialStateView.value != null) RefreshFailedResult else NotBoundResult
        }
        
        val response = operation(token)
        // 请求期间绑定发生变化
        if (tokenManager.credentialStateView.value?.bindingId != tokenBefore) {
            return BindingInvalidResult
        }
        
        // 检查是否是401错误
        val raw = response.raw()
        // On 401 the binding is rejected with the Phone-Access-Token header of the request that was
        // sent (cleared only if that token is still the current one). The response is still returned below.
        if (raw.code == 401) {
            tokenManager.onBindingRejected(raw.request.headers["Phone-Access-Token"])
        }
        
        // Every status other than 401, including other errors, reaches here and is wrapped as-is;
        // a 401 response is also wrapped, after the rejection call.
        return DoneResult(response)
    }
    
    /**
     * 设备注册
     */
    suspend fun register() = (dependency as DeviceRegistry).register()
    
    /**
     * 检查是否需要上报（基于去重间隔）
     * @param deviceKey 设备标识键
     * @param event 上报事件
     * @param now 当前时间
     * @return true表示需要上报，false表示在间隔内应跳过
     */
    fun shouldReport(
        deviceKey: String,
        event: EventType,
        now: Long
    ): Boolean {
        // The key joins deviceKey and the string form of event with "|", so each device and event
        // pair is throttled on its own.
        val cacheKey = "$deviceKey|$event"
        @Suppress("UNCHECKED_CAST")
        val reportCache = dependency as LinkedHashMap<String, Long>
        val lastReportTime = reportCache[cacheKey]
        
        if (lastReportTime != null) {
            val elapsed = now - lastReportTime
            // 30秒内已上报过，跳过
            if (elapsed in 0L until 30_000L) {
                return false
            }
        }
        // 间隔超过30秒或首次上报，允许上报并更新缓存
        reportCache[cacheKey] = now
        return true
    }
}
