/*
 * Collects diagnostics for the app and holds the byte-level crypto helpers it shares. Server
 * discovery runs findAvailableServer, which probes each candidate IP on a background dispatcher
 * through ProbeRequestBlock and probeTcpPort. The Wi-Fi, IP, version, log-file and report builders
 * read system services, SharedPreferences and camera records and turn them into display text; the
 * Wi-Fi, IP and version lookups fall back to placeholder text on failure. uploadLogArchive sends a
 * zip and three text fields through NetworkHolder and turns each outcome into a LogUploadResult.
 * The crypto helpers build on each other: packLengthPrefixed feeds signStringList and
 * deriveSignature, hmacSha256 serves both, and text output uses the unpadded URL-safe Base64 pair
 * at the end.
 */
package app.photo.util

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import app.camera3.CameraFeatureRecorder
import app.camera3.UploadSettings
import app.network.NetworkHolder
import com.example.paimalink.util.FileLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * diagnostic tools
 * contains various diagnostic and config report generation methods
 */
object DiagnosticUtil {

    /**
     * probe whether the server accepts a TCP connection on the given port
     * return true = server is available
     */
    private fun ProbeRequestBlock(ip: String, port: Int): Boolean {
        // probeTcpPort catches its own connection errors and returns false, so a refused or
        // timed-out port ends on the "failed" branch; this catch only guards the logging and the
        // call itself.
        try {
            FileLogger.i("ServerProbe", "start probing server: $ip")

            if (probeTcpPort(ip, port)) {
                FileLogger.i("ServerProbe", "TCP port probe successful: $ip:$port")
                return true
            }

            FileLogger.i("ServerProbe", "server probe failed: $ip")
            return false
        } catch (e: Exception) {
            FileLogger.e("ServerProbe", "probe server exception: $ip", e)
            return false
        }
    }

    /**
     * probe TCP port by opening a real Socket connection
     */
    private fun probeTcpPort(ip: String, port: Int): Boolean {
        return try {
            // use closes the socket as soon as connect returns, so success means only that the TCP
            // handshake finished and nothing is sent or read. The 3000 ms connect timeout caps
            // each attempt.
            java.net.Socket().use { socket ->
                socket.soTimeout = 3000
                socket.connect(java.net.InetSocketAddress(ip, port), 3000)
            }
            true
        } catch (e: Exception) {
            FileLogger.i("ServerProbe", "TCP port probe exception: $ip:$port, error: ${e.message}")
            false
        }
    }

    /**
     * from given IP list, return first available server, or null if none answers
     */
    suspend fun findAvailableServer(ips: List<String>, port: Int): String? {
        FileLogger.i("NetworkUtil", "开始检测 ${ips.size} 个服务器，端口: $port")

        for (ip in ips) {
            // Probes run one after another in list order, each moved onto Dispatchers.IO because
            // the socket connect blocks. The first reachable IP wins and later ones are never
            // tried. An empty list, or a failed probe for every IP, gives null. Three unreachable
            // hosts can cost about three connect timeouts.
            val isReachable = withContext(Dispatchers.IO) { ProbeRequestBlock(ip, port) }
            if (isReachable) {
                FileLogger.i("NetworkUtil", "找到可用服务器: $ip")
                return ip
            }
        }

        FileLogger.i("NetworkUtil", "未找到可用服务器")
        return null
    }

    /**
     * get the current Wi-Fi SSID (connected WiFi name)
     */
    fun getWifiSsid(context: Context): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            if (wifiInfo != null) {
                val ssid = wifiInfo.ssid
                // remove quote marks before and after SSID
                if (ssid != null && ssid != "<unknown ssid>") {
                    // The system reports a named network wrapped in double quotes, so
                    // "\"HomeNet\"" becomes HomeNet. An SSID without both quotes is returned as
                    // is, and null or the "<unknown ssid>" placeholder falls through to the
                    // not-connected text.
                    if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        return ssid.substring(1, ssid.length - 1)
                    }
                    return ssid
                }
            }
            "未连接WiFi"
        } catch (e: Exception) {
            FileLogger.e("NetworkUtil", "获取WiFi名称失败", e)
            "未连接WiFi"
        }
    }

    /**
     * get local IP address (connected Wifi IP, else first non-loopback IPv4 address)
     * @param context context
     * @return IP address string, return "未知" if it cannot be acquired
     */
    fun getLocalIpAddress(context: Context): String {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            if (wifiInfo != null) {
                val ipAddress = wifiInfo.ipAddress
                // WifiInfo packs the IPv4 address as an int with the first octet in the lowest
                // byte, so shifts of 0, 8, 16 and 24 bits give the octets in order: 0x0101A8C0
                // gives 192.168.1.1. A value of 0 means there is no Wi-Fi address and moves on to
                // the interface scan.
                if (ipAddress != 0) {
                    // convert integer IP address to string format
                    return String.format(
                        "%d.%d.%d.%d",
                        ipAddress and 0xff,
                        (ipAddress shr 8) and 0xff,
                        (ipAddress shr 16) and 0xff,
                        (ipAddress shr 24) and 0xff
                    )
                }
            }

            // This fallback walks the interfaces and their addresses in enumeration order. It
            // returns the first non-loopback address whose raw form is 4 bytes long, so IPv6
            // addresses are skipped.
            var enIter = NetworkInterface.getNetworkInterfaces()
            for (ni in Collections.list(enIter)) {
                val enInetAddr = ni.inetAddresses
                for (inetAddr in Collections.list(enInetAddr)) {
                    if (!inetAddr.isLoopbackAddress) {
                        val hostAddr = inetAddr.hostAddress
                        val addrBytes = inetAddr.address
                        if (addrBytes.size == 4) {
                            return hostAddr ?: "未知"
                        }
                    }
                }
            }
            return "未知"
        } catch (e: Exception) {
            FileLogger.e("NetworkUtil", "获取本机IP地址失败", e)
            return "未知"
        }
    }

    /**
     * get App version
     */
    fun getAppVersion(context: Context): String {
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            // The result is versionName followed by the long version code in parentheses, e.g.
            // "1.2.0 (120)". Any failure, including an unknown package, yields "unknown".
            return "${packageInfo.versionName} (${packageInfo.longVersionCode})"
        } catch (e: Exception) {
            return "unknown"
        }
    }

    /**
     * log files whose file name date or last-modified date (yyyy-MM-dd) equals the given date
     */
    fun getLogFilesForDate(date: String): ArrayList<File> {
        val logFiles = FileLogger.getLogFiles()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val result = ArrayList<File>()
        for (file in logFiles) {
            val name = file.name
            // A file matches when stripping the "paimalink_" prefix and the ".log" suffix leaves
            // exactly the date text. It also matches when its last-modified time, formatted in the
            // default time zone, gives that date. A file that passes both tests is still added
            // only once.
            if (name.removePrefix("paimalink_").removeSuffix(".log") == date ||
                dateFormat.format(Date(file.lastModified())) == date
            ) {
                result.add(file)
            }
        }
        return result
    }

    /**
     * upload the log archive to the cloud (POST /api/public/pmplink_log, multipart username,
     * app_system, app_version, file). The server's reply text is MessageSuccess; a refused upload is
     * ErrorResult with the HTTP code; a network failure is ExceptionResult.
     */
    suspend fun uploadLogArchive(zipFile: File, user: String, appSystem: String, appVersion: String): LogUploadResult {
        return try {
            // The three metadata fields go as text/plain parts. The archive goes as an
            // application/zip part named "file", carrying the zip's own file name.
            val text = "text/plain".toMediaType()
            val filePart = MultipartBody.Part.createFormData(
                "file", zipFile.name, zipFile.asRequestBody("application/zip".toMediaType())
            )
            val response = NetworkHolder.deviceApi().uploadLog(
                user.toRequestBody(text), appSystem.toRequestBody(text), appVersion.toRequestBody(text), filePart
            )
            if (response.isSuccessful) {
                // A missing body becomes an empty reply text rather than a failure.
                val reply = response.body()?.string().orEmpty()
                FileLogger.i("LogUploadUtil", "日志上传成功: $reply")
                MessageSuccess(reply)
            } else {
                val error = response.errorBody()?.string()
                FileLogger.e("LogUploadUtil", "日志上传失败: HTTP ${response.code()} $error")
                // The message uses the server's error body and falls back to the HTTP status
                // message when there is none. The status code is also passed on its own, so
                // callers can branch on it.
                ErrorResult("HTTP ${response.code()}: ${error ?: response.message()}", response.code())
            }
        } catch (e: Exception) {
            FileLogger.e("LogUploadUtil", "日志上传异常: ${e.message}", e)
            // Anything thrown while building the parts, making the call or reading a body is
            // returned as ExceptionResult and is not propagated.
            ExceptionResult(e)
        }
    }

    /**
     * build camera equipment information
     */
    fun buildCameraReport(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("相机设备信息")
        sb.appendLine("=" .repeat(50))
        sb.appendLine()

        // get camera feature records
        val recorder = CameraFeatureRecorder.getInstance(context)
        // loadRecords returns a map. Cameras are numbered from 1 in the iteration order of its
        // values, not by any key.
        val records = recorder.loadRecords()

        if (records.isEmpty()) {
            sb.appendLine("暂无相机记录")
        } else {
            sb.appendLine("相机记录总数: ${records.size}")
            sb.appendLine()

            records.values.forEachIndexed { index, record ->
                sb.appendLine("【相机 ${index + 1}】")
                sb.appendLine("品牌: ${record.modelBrand}")
                sb.appendLine("型号: ${record.modelName}")
                sb.appendLine("型号编码: ${record.modelCode}")
                sb.appendLine("固件版本: ${record.firmwareVersion ?: "未知"}")
                sb.appendLine("支持读取TF卡: ${record.supportReadTfCard}")
                sb.appendLine("支持FTP: ${record.supportFtp}")
                sb.appendLine("支持边拍边传: ${record.supportUploadOnShot}")

                // format time
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                // lastUpdateTime is formatted as epoch milliseconds in local time.
                val updateTime = sdf.format(java.util.Date(record.lastUpdateTime))
                sb.appendLine("最后更新时间: $updateTime")
                sb.appendLine("已上报: ${if (record.reported) "是" else "否"}")
                sb.appendLine()
            }
        }

        // The summary reloads the records rather than reusing the map above. The reported count is
        // total minus pending, so 5 records with 2 pending prints 3 reported. The last line has no
        // trailing newline.
        val totalCount = recorder.loadRecords().size
        val pendingCount = recorder.getPendingRecords().size
        sb.appendLine("总记录数: $totalCount")
        sb.appendLine("未上报数: $pendingCount")
        sb.append("已上报数: ${totalCount - pendingCount}")

        return sb.toString()
    }

    /**
     * build app settings information
     */
    fun buildSettingsReport(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("应用设置信息")
        sb.appendLine("=" .repeat(50))
        sb.appendLine()

        // read main settings data
        val transferPrefs = context.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
        sb.appendLine("【传输设置 (transfer_settings)】")
        // Missing keys print the defaults given here, so a fresh install shows false, "3x3", true
        // or the not-set text rather than failing.
        sb.appendLine("自动传输启用: ${transferPrefs.getBoolean("auto_transfer_enabled", false)}")
        sb.appendLine("按拍摄时间排序: ${transferPrefs.getBoolean("sort_by_capture_time", false)}")
        sb.appendLine("数字网格布局: ${transferPrefs.getString("number_grid_layout", "3x3")}")
        sb.appendLine("0按钮在开头: ${transferPrefs.getBoolean("zero_button_at_start", false)}")
        sb.appendLine("停留在大图模式: ${transferPrefs.getBoolean("stay_in_large_image_mode", true)}")
        sb.appendLine("自动跳转下一张: ${transferPrefs.getBoolean("auto_next_photo", true)}")
        sb.appendLine("服务器IP: ${transferPrefs.getString("server_ip", "未设置")}")
        sb.appendLine()

        // binding data
        val bindingPrefs = context.getSharedPreferences("binding_data", Context.MODE_PRIVATE)
        sb.appendLine("【绑定状态 (binding_data)】")
        // For the binding, refresh token, upload records and queue tasks, only presence is
        // reported; the stored strings themselves never reach the report.
        val bindingInfo = bindingPrefs.getString("phone_v2_binding", null)
        sb.appendLine("已绑定: ${bindingInfo != null}")
        if (bindingInfo != null) {
            sb.appendLine("绑定信息: 已存在")
        } else {
            sb.appendLine("绑定信息: 无")
        }
        val refreshToken = bindingPrefs.getString("phone_v2_refresh_token", null)
        sb.appendLine("手机刷新凭据: ${if (refreshToken != null) "已配置" else "未配置"}")
        sb.appendLine()

        // photo upload settings
        val photoPrefs = context.getSharedPreferences("photo_upload_prefs", Context.MODE_PRIVATE)
        sb.appendLine("【照片上传设置 (photo_upload_prefs)】")
        val uploadRecords = photoPrefs.getString("upload_records", null)
        sb.appendLine("上传记录: ${if (uploadRecords != null) "已存在" else "无"}")
        sb.appendLine()

        // upload queue
        val queuePrefs = context.getSharedPreferences("upload_queue", Context.MODE_PRIVATE)
        sb.appendLine("【上传队列 (upload_queue)】")
        val queueTasks = queuePrefs.getString("queue_tasks", null)
        sb.appendLine("队列任务: ${if (queueTasks != null) "已存在" else "无"}")
        sb.appendLine()

        // cloud upload settings
        val uploadSettings = UploadSettings.getSettings(context)
        sb.appendLine("【云端上传设置 (cloud_upload_settings)】")
        // These values come through UploadSettings rather than from a prefs file read here. A null
        // default gallery prints the not-set text.
        sb.appendLine("默认相册: ${uploadSettings.defaultGalleryId ?: "未设置"}")
        sb.appendLine("USB 自动传云: ${uploadSettings.usbAutoUploadToCloud}")
        sb.appendLine("仅 Wi-Fi: ${uploadSettings.wifiOnly}")
        sb.appendLine("压缩档位: ${uploadSettings.compressionLevel}")

        return sb.toString()
    }

    /**
     * Build phone device information report content
     */
    fun buildPhoneReport(): String {
        val sb = StringBuilder()
        sb.appendLine("手机设备信息")
        sb.appendLine("=".repeat(50))
        sb.appendLine()

        // Each device field appears twice: first in this summary list, then in the details block
        // below, which is also written to the log as a whole.
        PhotoUtils.logBrand()
        sb.appendLine("品牌: ${Build.BRAND}")
        PhotoUtils.logManufacturer()
        sb.appendLine("制造商: ${Build.MANUFACTURER}")
        PhotoUtils.logModel()
        sb.appendLine("型号: ${Build.MODEL}")
        sb.appendLine("设备代号: ${Build.DEVICE}")
        PhotoUtils.logAndroidVersion()
        sb.appendLine("Android 版本: ${Build.VERSION.RELEASE}")
        FileLogger.i("DeviceInfoUtil", "Android SDK版本: ${Build.VERSION.SDK_INT}")
        sb.appendLine("SDK 版本: ${Build.VERSION.SDK_INT}")
        FileLogger.i("DeviceInfoUtil", "系统类型: Android")
        sb.appendLine("系统类型: Android")
        sb.appendLine()
        sb.appendLine("详细信息:")

        // The details block ends without a newline, so the returned report ends right after the
        // system type.
        val deviceInfo = buildString {
            PhotoUtils.logBrand()
            appendLine("品牌: ${Build.BRAND}")
            PhotoUtils.logModel()
            appendLine("型号: ${Build.MODEL}")
            PhotoUtils.logManufacturer()
            appendLine("制造商: ${Build.MANUFACTURER}")
            PhotoUtils.logAndroidVersion()
            appendLine("Android版本: ${Build.VERSION.RELEASE}")
            FileLogger.i("DeviceInfoUtil", "Android SDK版本: ${Build.VERSION.SDK_INT}")
            appendLine("SDK版本: ${Build.VERSION.SDK_INT}")
            FileLogger.i("DeviceInfoUtil", "系统类型: Android")
            append("系统类型: Android")
        }
        FileLogger.i("DeviceInfoUtil", "完整设备信息:\n$deviceInfo")
        sb.append(deviceInfo)

        return sb.toString()
    }

    /**
     * AES/GCM/NoPadding
     * @param key 32 bytes
     * @param counter nonce counter, 0..2^53-1, written into the 12-byte GCM nonce
     * @param plaintext 1..1048576 bytes
     * @param aad AAD (additionalAuthData), at most 65536 bytes
     * @return ciphertext
     * @throws IllegalArgumentException parameter length invalid
     */
    fun encryptAesGcm(
        key: ByteArray,
        counter: Long,
        plaintext: ByteArray,
        aad: ByteArray
    ): ByteArray {
        // Arguments are checked before any cipher work. A 32-byte key selects AES-256, and an
        // empty plaintext is refused.
        require(key.size == 32)
        require(plaintext.size in 1..1048576)
        require(aad.size <= 65536)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")

        // GCM needs a nonce that never repeats under one key. The counter is the only varying part
        // of the nonce here, so each message under a key needs its own counter.
        require(counter in 0..9007199254740991L)

        // The nonce is 4 zero bytes followed by the counter as an 8-byte big-endian long, so
        // counter 5 gives eleven 0x00 bytes and then 0x05.
        val counterBytes = ByteBuffer.allocate(12)
            .putInt(0)
            .putLong(counter)
            .array()

        // 128 is the tag length in bits.
        val gcmParams = GCMParameterSpec(128, counterBytes)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParams)
        cipher.updateAAD(aad)

        // The JCE GCM cipher appends the 16-byte tag to the ciphertext, so a 100-byte plaintext
        // returns 116 bytes. The AAD is authenticated but not placed in the output, so the
        // decrypting side must supply the same bytes.
        return cipher.doFinal(plaintext)
    }

    /**
     * pack string list with Length-Prefixed format
     * 模式：每个项目前添加4字节长度前缀（大端序）
     * @param parts string list
     * @return packed byte array
     * @throws IllegalArgumentException item length or total length exceeds limit
     */
    fun packLengthPrefixed(parts: List<String>): ByteArray {
        val result = java.io.ByteArrayOutputStream()
        for (part in parts) {
            // Limits count UTF-8 bytes, not characters, so "é" counts as 2.
            val partBytes = part.toByteArray(Charsets.UTF_8)

            require(partBytes.size <= 65536)

            // Each item is preceded by its byte length as a 4-byte big-endian int: ["ab", "c"]
            // packs to 00 00 00 02 61 62 00 00 00 01 63, 11 bytes. The prefixes keep boundaries
            // unambiguous, so ["a", "bc"] packs differently.
            val lengthBytes = ByteBuffer.allocate(4)
                .putInt(partBytes.size)
                .array()

            result.write(lengthBytes)
            result.write(partBytes)
        }

        // The 65536-byte total includes the 4-byte prefixes, so it can fail even when every item
        // passed. An empty list packs to an empty array, and an empty string packs to four zero
        // bytes.
        require(result.size() <= 65536)

        return result.toByteArray()
    }

    /**
     * sign the length-prefixed packed string list with HMAC-SHA256
     * @param key signing key (32 bytes)
     * @param parts string list
     * @return URL-safe Base64 signature without padding
     * @throws IllegalArgumentException key length invalid
     */
    fun signStringList(key: ByteArray, parts: List<String>): String {
        require(key.size == 32)

        // The HMAC is taken over the packed bytes, so the signature covers both the strings and
        // their order. The 32-byte result encodes to 43 characters.
        val packed = packLengthPrefixed(parts)
        val signatureBytes = hmacSha256(key, packed)
        return encodeUrlSafeBase64(signatureBytes)
    }

    /**
     * use HKDF (HMAC-SHA256) to derive a key: extract with salt, expand with the packed parts as info
     * @param parts info string list
     * @param key input key material (32 bytes)
     * @param salt salt (32 bytes)
     * @return derived key (32 bytes)
     * @throws IllegalArgumentException parameter length invalid (key != 32 or salt != 32)
     */
    fun deriveSignature(
        parts: List<String>,
        key: ByteArray,
        salt: ByteArray
    ): ByteArray {
        require(key.size == 32)
        require(salt.size == 32)

        // The single appended byte 1 makes this the one-block HKDF expand step. A 32-byte output
        // needs only T(1) = HMAC(PRK, info || 0x01).
        val info = packLengthPrefixed(parts) + byteArrayOf(1)

        // In the extract step the salt is the HMAC key and the input key material is the message,
        // giving the pseudorandom key.
        val prk = hmacSha256(salt, key)
        return try {
            hmacSha256(prk, info)
        } finally {
            // finally zeroes the pseudorandom key even when the expand step throws. The returned
            // derived key is left to the caller.
            prk.fill(0)
        }
    }

    /**
     * SHA-256 then UrlSafeBase64
     */
    fun sha256Base64(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // A SHA-256 digest is 32 bytes, which encodes to 43 characters.
        val hash = digest.digest(value)
        return encodeUrlSafeBase64(hash)
    }

    /**
     * calculate HMAC-SHA256 of message with the given key
     */
    fun hmacSha256(keyBytes: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // No key length is enforced here; the 32-byte checks live in the callers above. An empty
        // key makes SecretKeySpec throw.
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /**
     * decode canonical UrlSafeBase64 (no padding); optionally require exactly exactBytes bytes
     */
    fun decodeUrlSafeBase64(value: String, exactBytes: Int? = null): ByteArray {
        // Input must be 1 to 131072 characters from the URL-safe alphabet. Padding '=',
        // whitespace, and the standard alphabet's + and / are all refused before decoding.
        require(value.length in 1..131072)
        require(java.util.regex.Pattern.compile("[A-Za-z0-9_-]+").matcher(value).matches())

        // Decoding can still throw IllegalArgumentException, for example on a single character,
        // which cannot form a byte.
        val bytes = java.util.Base64.getUrlDecoder().decode(value)

        // Re-encoding must reproduce the input exactly, so only the canonical text of a byte array
        // is accepted: "AQID" decodes to 01 02 03 and re-encodes to "AQID".
        val recoded = encodeUrlSafeBase64(bytes)
        require(recoded == value)

        // With exactBytes = 3, "AQID" passes; a null exactBytes skips the size check.
        exactBytes?.let {
            require(bytes.size == it)
        }

        return bytes
    }

    /**
     * URL安全Base64编码（无padding）
     */
    fun encodeUrlSafeBase64(bytes: ByteArray): String {
        // n bytes encode to ceil(4n/3) characters, so 3 bytes give 4 and 32 bytes give 43.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
