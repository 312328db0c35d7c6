/*
 * Checks a remote endpoint for a newer app build and downloads the update file, reporting progress
 * through two independent state flows: one for the check and one for the download. Update settings
 * are read once from a bundled JSON asset when the object is built. checkForUpdate turns the
 * server reply into UpdateReady, Idle or UpdateCheckError. startDownload lets one download run at
 * a time; it streams the body through downloadApk, which writes the file, publishes Downloading
 * progress and verifies the MD5. Results are both returned and pushed into the matching flow, so
 * callers can either await the call or collect the flow.
 */
package app.camera3

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.download.DownloadError
import app.download.DownloadComplete
import app.download.DownloadState
import app.download.Downloading
import app.download.Idle
import app.download.UpdateCheckError
import app.download.UpdateReady
import app.download.Paused
import app.network.NetworkHolder
import com.example.paimalink.api.UpdateApiService
import com.example.paimalink.model.UpdateConfig
import com.example.paimalink.model.VersionInfo
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Meant to be obtained through getInstance so that all callers share the same flows, the same
 * download lock and the same loaded config.
 */
class UpdateManager(val context: Context) {

    private val apiService: UpdateApiService = NetworkHolder.apiService

    /**
     * Guards startDownload only; checkForUpdate never takes it, so a check can run while a
     * download is in progress.
     */
    private val downloadGate = Mutex()

    private val _checkState = MutableStateFlow<DownloadState>(Idle.idle)
    val checkStateFlow: StateFlow<DownloadState> = _checkState.asStateFlow()
    /**
     * Returns the same backing flow as checkStateFlow but typed as mutable, so any holder can
     * overwrite the check state directly.
     */
    val checkState: MutableStateFlow<DownloadState> get() = _checkState

    private val _downloadState = MutableStateFlow<DownloadState>(Idle.idle)
    val downloadStateFlow: StateFlow<DownloadState> = _downloadState.asStateFlow()
    /**
     * Mutable counterpart of downloadStateFlow, backed by the same flow.
     */
    val downloadState: MutableStateFlow<DownloadState> get() = _downloadState

    /**
     * Stays null when the asset is missing or fails to parse, and nothing reloads it later.
     */
    private var config: UpdateConfig? = null
    val currentConfig: UpdateConfig? get() = config

    /**
     * Runs synchronously on whichever thread first constructs the instance, reading and parsing
     * the asset there; any exception is logged and swallowed.
     */
    init {
        try {
            val json = context.assets.open("update_config.json")
                .bufferedReader().use { it.readText() }
            config = Gson().fromJson(json, UpdateConfig::class.java)
            FileLogger.i("UpdateManager", "更新配置加载成功: $config")
        } catch (e: Exception) {
            FileLogger.e("UpdateManager", "加载更新配置失败: ${e.message}", e)
        }
    }

    companion object {
        @Volatile
        private var instance: UpdateManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside synchronized stops two racing threads from both
         * constructing one. Only the application context is kept, so an Activity passed in is not
         * retained.
         */
        fun getInstance(context: Context): UpdateManager {
            return instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Always returns the same state it writes into the check flow. Every failure, including any
     * Throwable thrown by the request, becomes UpdateCheckError rather than propagating.
     */
    suspend fun checkForUpdate(): DownloadState {
        FileLogger.i("UpdateManager", "开始检查更新")

        // Copied to a local so the null check smart-casts and the whole check sees one consistent
        // config.
        val currentConfig = config
        if (currentConfig == null) {
            FileLogger.e("UpdateManager", "更新配置未加载")
            val errorState = UpdateCheckError("更新配置未加载")
            _checkState.value = errorState
            return errorState
        }

        // Published before switching to the IO dispatcher, so observers see the in-progress state
        // while the request is pending.
        _checkState.value = Paused.waitingForNetwork

        return withContext(Dispatchers.IO) {
            try {
                val params = UpdateCheckParams(
                    productId = currentConfig.productId,
                    platform = currentConfig.platform,
                    appId = currentConfig.appId,
                    packageName = currentConfig.packageName,
                    channel = currentConfig.channel,
                    signToken = currentConfig.signToken
                )

                // The sign is computed from the same six config values that are packed into
                // params; the token is derived from the app id alone.
                val sign = SignUtils.generateSign(
                    params.productId, params.platform, params.appId,
                    params.packageName, params.channel, params.signToken
                )
                val token = SignUtils.generateToken(params.appId)

                FileLogger.i("UpdateManager", "调用更新检查接口: code=${params.productId}, appKey=${params.appId}")

                // Argument order matters: the installed version code (the second element of the
                // pair) goes before the version name (the first element), and the last value is a
                // fixed literal. getAppVersion is queried separately for each of the two values.
                val response = apiService.checkUpdate(
                    currentConfig.versionCheckUrl,
                    params.productId,
                    params.appId,
                    sign,
                    token,
                    buildString {
                        val appVersion = getAppVersion()
                        append(appVersion.second)
                    },
                    buildString {
                        val appVersion = getAppVersion()
                        append(appVersion.first)
                    },
                    "other"
                )

                // Success requires both an HTTP 2xx status and the body's own isSuccess flag. A
                // successful reply with null data is treated as "no update" rather than as an
                // error.
                if (response.isSuccessful && response.body()?.isSuccess() == true) {
                    val updateResponse = response.body()
                    val updateData = updateResponse?.data
                    if (updateData != null) {
                        FileLogger.i("UpdateManager", "========== 更新检查结果 ==========")
                        FileLogger.i("UpdateManager", "最新版本: ${updateData.versionName} (${updateData.versionCode})")
                        FileLogger.i("UpdateManager", "强制更新: ${updateData.forceUpdate}")
                        FileLogger.i("UpdateManager", "更新包大小: ${updateData.fileSize} 字节 (${String.format("%.2f", updateData.fileSize / 1024f / 1024f)} MB)")
                        FileLogger.i("UpdateManager", "下载地址: ${updateData.downloadUrl?.take(50)}...")
                        FileLogger.i("UpdateManager", "更新内容:\n${updateData.updateDesc}")
                        FileLogger.i("UpdateManager", "同步需要文件: ${updateData.enableSync}")
                        if (updateData.enableSync == true) {
                            FileLogger.i("UpdateManager", "同步文件地址: ${updateData.syncCosUrl?.take(50)}...")
                        }
                        FileLogger.i("UpdateManager", "================================")

                        // The server's extension map is copied into a new mutable map, so later
                        // changes on either side do not affect the other.
                        val extendMap = mutableMapOf<String, Any>()
                        updateData.extendData?.let { extendMap.putAll(it) }

                        // Null server fields fall back to empty strings, 0 or false. A reply
                        // without a versionCode therefore becomes 0 and can never count as newer.
                        val updateInfo = UpdateInfo(
                            versionName = updateData.versionName ?: "",
                            versionCode = updateData.versionCode ?: 0,
                            description = updateData.updateDesc ?: "",
                            downloadUrl = updateData.downloadUrl ?: "",
                            fileMd5 = updateData.fileMd5 ?: "",
                            fileSize = updateData.fileSize ?: 0,
                            isForce = updateData.forceUpdate == true,
                            syncUrl = updateData.syncCosUrl ?: "",
                            enableSync = updateData.enableSync == true,
                            extendData = extendMap
                        )

                        // Compared against the versionCode from the bundled config, not the
                        // installed package. For example, server 42 against config 41 gives
                        // UpdateReady, while 41 against 41 gives Idle.
                        if (updateInfo.versionCode > currentConfig.versionCode) {
                            FileLogger.i("UpdateManager", "检测到新版本 versionCode=${updateInfo.versionCode} > ${currentConfig.versionCode}")
                            val readyState = UpdateReady(info = updateInfo)
                            _checkState.value = readyState
                            return@withContext readyState
                        } else {
                            FileLogger.i("UpdateManager", "已是最新版本，无需更新")
                            val idleState = Idle.idle
                            _checkState.value = idleState
                            return@withContext idleState
                        }
                    } else {
                        FileLogger.i("UpdateManager", "接口返回无数据，已是最新版本")
                        val idleState = Idle.idle
                        _checkState.value = idleState
                        return@withContext idleState
                    }
                } else {
                    // Prefers the business code and message in the body, falling back to the HTTP
                    // status code and reason phrase.
                    val errorCode = response.body()?.code ?: response.code()
                    val errorMessage = response.body()?.message ?: response.message() ?: "未知错误"
                    FileLogger.e("UpdateManager", "接口调用失败: code=$errorCode, message=$errorMessage")
                    val errorState = UpdateCheckError("检查更新失败: $errorMessage")
                    _checkState.value = errorState
                    return@withContext errorState
                }
            } catch (e: Throwable) {
                FileLogger.e("UpdateManager", "检查更新异常: ${e.message}", e)
                val errorState = UpdateCheckError(e.message ?: "未知错误")
                _checkState.value = errorState
                return@withContext errorState
            }
        }
    }

    /**
     * If the lock is already held, this returns DownloadError immediately and leaves the download
     * flow unchanged, so observers keep seeing the running download's progress.
     */
    suspend fun startDownload(downloadUrl: String, md5: String): DownloadState {
        if (!downloadGate.tryLock()) {
            FileLogger.w("UpdateManager", "已有下载在进行，忽略本次重复下载请求")
            return DownloadError("下载已在进行中")
        }
        // The finally block unlocks only on paths that actually acquired the lock, including when
        // the coroutine is cancelled inside withContext.
        try {
            FileLogger.i("UpdateManager", "========== 开始下载APK ==========")
            FileLogger.i("UpdateManager", "下载地址: $downloadUrl")

            // Resets progress to zero before any network I/O, so a previous Complete or Error
            // state is cleared at once.
            _downloadState.value = Downloading(0, 0, 0)

            return withContext(Dispatchers.IO) {
                try {
                    val response = apiService.downloadApk(downloadUrl)
                    
                    if (response.isSuccessful && response.body() != null) {
                        // downloadApk returns null both for I/O failures and for an MD5 mismatch,
                        // so both cases produce the same DownloadError message.
                        val file = downloadApk(response.body()!!, md5)
                        
                        if (file != null) {
                            FileLogger.i("UpdateManager", "APK下载成功: ${file.absolutePath}")
                            
                            FileLogger.i("UpdateManager", "========== 下载完成 ==========")
                            FileLogger.i("UpdateManager", "APK文件: ${file.absolutePath}")
                            FileLogger.i("UpdateManager", "文件大小: ${file.length()} 字节")
                            FileLogger.i("UpdateManager", "================================")
                            
                            val readyState = DownloadComplete(file.absolutePath)
                            _downloadState.value = readyState
                            readyState
                        } else {
                            FileLogger.e("UpdateManager", "APK下载失败")
                            val errorState = DownloadError("下载失败或校验不通过")
                            _downloadState.value = errorState
                            errorState
                        }
                    } else {
                        FileLogger.e("UpdateManager", "APK下载失败: ${response.code()}")
                        val errorState = DownloadError("下载失败: ${response.message()}")
                        _downloadState.value = errorState
                        errorState
                    }
                } catch (e: Throwable) {
                    FileLogger.e("UpdateManager", "下载异常: ${e.message}", e)
                    val errorState = DownloadError(e.message ?: "下载失败")
                    _downloadState.value = errorState
                    errorState
                }
            }
        } finally {
            downloadGate.unlock()
        }
    }

    // Release notes of all versions newer than currentVersion, newest first
    private fun buildChangelog(versions: List<VersionInfo>, currentVersion: String): String {
        // Sorting uses the comparator with its arguments swapped to get descending order. For
        // example, versions 1.2, 1.10 and 1.9 against current 1.9 keep only 1.10.
        val newerVersions = versions
            .filter { compareVersions(it.version, currentVersion) > 0 }
            .sortedWith { first, second -> compareVersions(second.version, first.version) }
        if (newerVersions.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        for (info in newerVersions) {
            builder.append("版本 ${info.version}:\n")
            // A version with an empty change list still gets its header line followed by a blank
            // line.
            if (info.changes.isNotEmpty()) {
                for (change in info.changes) {
                    builder.append("- $change\n")
                }
            }
            builder.append("\n")
        }
        // trim removes the blank line left after the last version.
        return builder.toString().trim()
    }

    internal fun logMemorySnapshot(label: String) {
        try {
            val runtime = Runtime.getRuntime()
            // Used heap is allocated minus free, truncated to whole MiB. For example, a 256 MiB
            // total with 100 MiB free logs 156.
            val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
            val maxMb = runtime.maxMemory() / 1024 / 1024
            var systemAvailable = "未知"
            // Nested so that a failure to read system memory still lets the heap figures be
            // logged.
            try {
                val memoryInfo = ActivityManager.MemoryInfo()
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memoryInfo)
                systemAvailable = "${memoryInfo.availMem / 1024 / 1024}MB avail"
            } catch (e: Exception) {
                // System memory info is optional; keep the placeholder text
            }
            FileLogger.i("UpdateManager", "[内存snapshot:$label] 堆: ${usedMb}MB/${maxMb}MB, 系统可用: $systemAvailable")
        } catch (e: Exception) {
            FileLogger.w("UpdateManager", "内存 snapshot 失败: ${e.message}")
        }
    }

    /**
     * Blocking: callers must run it off the main thread, as startDownload does on Dispatchers.IO.
     * Any exception is logged and turned into null.
     */
    internal fun downloadApk(body: ResponseBody, expectedMd5: String?): File? {
        return try {
            // Stored under app-specific external storage in a fixed file name, so each download
            // replaces the previous file.
            val outputDir = File(context.getExternalFilesDir(null), "downloads")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            val file = File(outputDir, "paimalink_update.apk")
            
            if (file.exists()) {
                file.delete()
            }

            val totalBytes = body.contentLength()
            // contentLength is -1 when the server sends no length. In that case percent progress
            // stays 0 and updates are driven only by the 200 ms timer.
            val hasContentLength = totalBytes > 0
            val startTime = System.currentTimeMillis()
            
            FileLogger.i("UpdateManager", "========== 下载详细信息 ==========")
            FileLogger.i("UpdateManager", "Content-Length: $totalBytes bytes")
            if (hasContentLength) {
                FileLogger.i("UpdateManager", "文件大小: ${String.format("%.2f", totalBytes / (1024f * 1024f))} MB")
            } else {
                FileLogger.w("UpdateManager", "服务器未返回 Content-Length，无法显示进度百分比")
            }
            FileLogger.i("UpdateManager", "保存路径: ${file.absolutePath}")
            FileLogger.i("UpdateManager", "=================================")

            body.source().use { source ->
                FileOutputStream(file).use { outputStream ->
                    FileLogger.i("UpdateManager", "开始流式读取网络数据...")
                    // Reads in 8 KiB chunks, so memory use stays constant whatever the file size.
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var lastProgressUpdateCount = 0
                    var lastLoggedProgress = 0
                    var lastLoggedTime = startTime

                    while (true) {
                        val bytesRead = source.read(buffer)
                        if (bytesRead == -1) break
                        
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        
                        // Integer percent of bytes received. For example, 2,500,000 of 10,000,000
                        // bytes gives 25; multiplying by 100 before dividing avoids always getting
                        // 0 from integer division.
                        val currentProgress = if (hasContentLength) {
                            (100 * totalBytesRead / totalBytes).toInt()
                        } else 0
                        val currentTime = System.currentTimeMillis()
                        val timeDiff = currentTime - lastLoggedTime

                        // Publish a state update when progress changes or at least every 200 ms
                        if (currentProgress != lastLoggedProgress || timeDiff >= 200) {
                            lastProgressUpdateCount++
                            
                            _downloadState.value = Downloading(totalBytesRead, totalBytes, currentProgress)
                            
                            // Logs the first five updates, any update at a multiple of 5 percent,
                            // and any percent change. Timer-only updates after the first five are
                            // therefore logged only at multiples of 5.
                            if (lastProgressUpdateCount <= 5 || currentProgress % 5 == 0 || currentProgress != lastLoggedProgress) {
                                val downloadedMB = totalBytesRead / (1024f * 1024f)
                                val totalMB = if (hasContentLength) totalBytes / (1024f * 1024f) else 0f
                                
                                val elapsedTime = currentTime - startTime
                                val speedStr = if (elapsedTime > 0) {
                                    // Bytes per millisecond scaled to MiB per second. For example,
                                    // 5 MiB in 2000 ms gives 2.50 MB/s. Non-finite, negative or
                                    // above-200 values are shown as a placeholder instead.
                                    val speedMBperS = totalBytesRead.toFloat() / elapsedTime * 1000 / (1024f * 1024f)
                                    if (speedMBperS.isNaN() || speedMBperS.isInfinite()) "计算中" else if (speedMBperS < 0 || speedMBperS > 200) "计算中" else String.format("%.2f MB/s", speedMBperS)
                                } else "计算中"
                                
                                FileLogger.i("UpdateManager", "[更新#$lastProgressUpdateCount] 进度: $currentProgress% | 已下载: ${String.format("%.2f", downloadedMB)} MB / ${if(hasContentLength) String.format("%.2f", totalMB) else "未知"} MB | 速度: $speedStr")
                            }
                            
                            // The time and percent baselines move only when an update is
                            // published, so the 200 ms interval is measured from the last publish.
                            lastLoggedProgress = currentProgress
                            lastLoggedTime = currentTime
                        }
                    }
                    FileLogger.i("UpdateManager", "流式读取完成，共触发 $lastProgressUpdateCount 次状态更新")
                }
            }
            
            // Sets progress to 100 after the stream ends but before the MD5 check, so a file that
            // later fails verification still shows as fully downloaded until startDownload writes
            // the error.
            _downloadState.value = Downloading(totalBytes, totalBytes, 100)
            
            FileLogger.i("UpdateManager", "文件下载完成，开始验证MD5")
            // A null or empty expected hash skips verification, and the file is accepted as is.
            if (!expectedMd5.isNullOrEmpty()) {
                val actualMd5 = computeMd5(file)
                // Compared case-insensitively because computeMd5 produces lowercase hex while the
                // server value may be uppercase. A mismatch deletes the file so an unverified APK
                // is not left behind.
                if (actualMd5 == null || !actualMd5.equals(expectedMd5, ignoreCase = true)) {
                    FileLogger.e("UpdateManager", "MD5校验失败: expected=$expectedMd5, actual=$actualMd5")
                    file.delete()
                    return null
                }
                FileLogger.i("UpdateManager", "MD5校验成功")
            }
            
            file
        } catch (e: Exception) {
            FileLogger.e("UpdateManager", "保存APK文件失败: ${e.message}", e)
            null
        }
    }

    private fun computeMd5(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { inputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // The also block stores each read count before the -1 end-of-stream check, so only
                // the filled part of the buffer is hashed.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each byte is formatted as two lowercase hex digits, giving a 32-character string;
            // %02x keeps leading zeros, such as 0x0a becoming "0a".
            digest.digest().joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            FileLogger.e("UpdateManager", "计算MD5失败: ${e.message}", e)
            null
        }
    }

    // Compares dotted version strings numerically; missing or non-numeric parts count as 0
    private fun compareVersions(version1: String, version2: String): Int {
        // For example, "1.2a" becomes [1, 0] because "2a" is not an integer.
        val parts1 = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = version2.split(".").map { it.toIntOrNull() ?: 0 }
        // Shorter versions are padded with zeros, so "1.0" and "1" compare equal and "1.10" is
        // greater than "1.9" (10 minus 9 gives 1).
        val maxLength = maxOf(parts1.size, parts2.size)
        for (index in 0 until maxLength) {
            val part1 = parts1.getOrNull(index) ?: 0
            val part2 = parts2.getOrNull(index) ?: 0
            if (part1 != part2) {
                // Returns the raw difference, so callers should rely only on the sign of the
                // result.
                return part1 - part2
            }
        }
        return 0
    }

    private fun getAppVersion(): Pair<String, Int> {
        return try {
            // API 33 and above use the PackageInfoFlags overload; older releases fall back to the
            // int-flags overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // longVersionCode is narrowed to Int, and a null versionName becomes "1.0.0". Any
            // lookup failure returns ("1.0.0", 1) instead of throwing.
            Pair(
                packageInfo.versionName ?: "1.0.0",
                packageInfo.longVersionCode.toInt()
            )
        } catch (e: Exception) {
            FileLogger.e("UpdateManager", "获取版本信息失败: ${e.message}", e)
            Pair("1.0.0", 1)
        }
    }
}
