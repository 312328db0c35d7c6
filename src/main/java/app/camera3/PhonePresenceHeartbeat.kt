package app.camera3

import android.content.Context
import android.os.Build
import com.example.paimalink.api.LegacyPcProbeApiService
import com.example.paimalink.api.PhonePresenceHeartbeatApiService
import com.example.paimalink.models.PhonePresenceHeartbeatRequest
import com.example.paimalink.models.PhonePresenceHeartbeatResponse
import com.example.paimalink.ui.screen.MultiStepSuspendLambda
import com.example.paimalink.util.FileLogger
import app.network.NetworkHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max

/**
 * Android 手机在线探活心跳。
 */
class PhonePresenceHeartbeat(
    context: Context,
    internal val serverUrl: String,
    private val latencyTracker: PcConnectionMonitor,
) {
    private val presenceApi = NetworkHolder.createRetrofit(serverUrl)
        .create(PhonePresenceHeartbeatApiService::class.java)
    private val legacyProbeApi = NetworkHolder.createRetrofit(serverUrl)
        .create(LegacyPcProbeApiService::class.java)
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO
    private val secureHeartbeat: suspend () -> Boolean? = { MultiStepSuspendLambda(11, context, serverUrl).run() as Boolean? }
    internal val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal var probeJob: Job? = null
    private var heartbeatJob: Job? = null
    private var useGetProbe = false
    internal var lastRttMs = 0L
    internal var safetyCheckPassed = false

    suspend fun runHeartbeatLoop() {
        try {
            while (coroutineContext.isActive) {
                val rttMs = measureRtt()
                // The probe runs as a child of the loop's job, so it ends with the loop, and at
                // most one runs at a time.
                if (safetyCheckPassed && heartbeatJob?.isActive != true) {
                    heartbeatJob = CoroutineScope(coroutineContext).launch {
                        runLegacyProbe()
                    }
                }
                // This waits for the interval returned by measureRtt, not for the round-trip time.
                delay(rttMs)
            }
        } finally {
            FileLogger.i(TAG, "探活循环结束: server=$serverUrl")
        }
    }

    suspend fun runLegacyProbe() {
        val wrapper = legacyProbeApi.probeRoot()
        try {
            if (!wrapper.isSuccessful) {
                FileLogger.w(TAG, "兼容探测返回 HTTP ${wrapper.code()}")
            }
        } finally {
            wrapper.body()?.close()
            wrapper.errorBody()?.close()
        }
    }

    // A probe skipped because this round's secure heartbeat already passed
    internal fun recordRejectedProbe() {
        FileLogger.d(TAG, "secure heartbeat passed, legacy heartbeat skipped: server=$serverUrl")
    }

    /** 返回下一次探活前的等待时间（毫秒）。 */
    suspend fun measureRtt(): Long {
        // The tracker generation is read under its lock before the probe starts, so a failure
        // reported later carries the generation that was current when this round began.
        val localToken = synchronized(latencyTracker) { latencyTracker.generation }
        val startedAt = System.nanoTime()
        // Cleared every round, so the legacy probe is only launched after a round whose secure
        // heartbeat returned true.
        safetyCheckPassed = false
        return try {
            val safetyCheck = secureHeartbeat()
            // Three outcomes: true counts as success but retries after 5 s, false becomes a
            // failure through the catch below, and null falls back to the plain heartbeat.
            val response = if (safetyCheck == true) {
                safetyCheckPassed = true
                ProbeRejected
            } else {
                if (safetyCheck == false) {
                    throw IOException("安全心跳失败")
                }
                withTimeoutOrNull(HEARTBEAT_PROBE_TIMEOUT_MS) {
                    sendHeartbeat(lastRttMs)
                }
            }
            // A null response means the 10 s timeout expired. It is reported as a failure and
            // retried after 5 s.
            if (response == null) {
                latencyTracker.onProbeFailed("旧协议心跳超过${HEARTBEAT_PROBE_TIMEOUT_MS}ms", localToken)
                HEARTBEAT_PROBE_RETRY_MS
            } else {
                // Elapsed time includes the secure heartbeat step and never drops below 1 ms. For
                // example, 0.4 ms is recorded as 1 ms.
                val rttMs = max(1L, (System.nanoTime() - startedAt) / 1_000_000L)
                latencyTracker.onProbeSucceeded(rttMs)
                FileLogger.d(TAG, "探活成功: server=$serverUrl, measuredRtt=${rttMs}ms")
                // Sent with the next heartbeat. The first heartbeat reports 0.
                lastRttMs = rttMs
                val intervalMs = when (response) {
                    is PresenceAccepted -> {
                        logServerRules(response.response)
                        val intervalSeconds = response.response
                            ?.takeIf { heartbeatResponse -> heartbeatResponse.success }
                            ?.heartbeatIntervalSeconds
                            ?.takeIf { heartbeatIntervalSeconds -> heartbeatIntervalSeconds > 0L }
                            ?: DEFAULT_HEARTBEAT_INTERVAL_SECONDS
                        // The upper bound keeps the multiplication from overflowing. For example,
                        // 120 s becomes 30 000 ms after the cap, and a zero, missing or
                        // unsuccessful value becomes 5 000 ms.
                        val boundedSeconds = intervalSeconds.coerceIn(MIN_HEARTBEAT_INTERVAL_SECONDS, Long.MAX_VALUE / 1_000L)
                        (boundedSeconds * 1_000L).coerceAtMost(HEARTBEAT_INTERVAL_MAX_MS)
                    }

                    // Reached when the server answers 404 or 400.
                    ProbeNotSupported -> {
                        useGetProbe = true
                        FileLogger.i(TAG, "后续使用 GET / 检测接收电脑连接")
                        HEARTBEAT_INTERVAL_DEFAULT_MS
                    }

                    ProbeRejected -> HEARTBEAT_PROBE_RETRY_MS
                }
                intervalMs
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            latencyTracker.onProbeFailed("${e::class.java.simpleName}: ${e.message}", localToken)
            HEARTBEAT_PROBE_RETRY_MS
        }
    }

    @JvmName("sendHeartbeat")
    internal suspend fun sendHeartbeat(rttMs: Long): ProbeResult {
        // A stored ID is reused only if it is 1–128 characters long. Otherwise a new UUID is
        // written synchronously. If that write fails, it is only logged, so a new ID may be
        // generated on the next call.
        val deviceId = prefs.getString(KEY_DEVICE_ID, null)
            ?.takeIf { deviceId -> deviceId.length in 1..128 }
            ?: UUID.randomUUID().toString().also { deviceId ->
            val saved = prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit()
            if (!saved) {
                FileLogger.e(TAG, "无法持久化手机在线探活 device_id")
            }
            FileLogger.i(TAG, "已生成并持久化探活 device_id: ${deviceId.take(8)}...")
        }
        // A blank model name becomes "Android".
        val deviceName = (Build.MODEL ?: "").trim().take(128).ifEmpty { "Android" }
        val requestBody = PhonePresenceHeartbeatRequest(
            deviceId = deviceId,
            model = deviceName,
            latencyMs = rttMs.coerceIn(0L, HEARTBEAT_RTT_MAX_MS),
        )

        val wrapper = presenceApi.sendHeartbeat(requestBody)
        try {
            val response = wrapper.body()
            val code = wrapper.code()
            // This is checked before success, so 404 and 400 always mean the endpoint is not
            // supported.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_BAD_REQUEST) {
                return ProbeNotSupported
            }
            if (wrapper.isSuccessful && response?.success == true) {
                return PresenceAccepted(response)
            }
            FileLogger.w(TAG, "探活未接受: server=$serverUrl, http=$code")
            return ProbeRejected
        } finally {
            // body() is already a parsed model, so only the raw error body needs closing.
            wrapper.errorBody()?.close()
        }
    }

    internal sealed interface ProbeResult
    internal object ProbeRejected : ProbeResult
    internal object ProbeNotSupported : ProbeResult

    companion object {
        private const val TAG = "PhonePresenceHeartbeat"
        private const val PREFS_NAME = "phone_presence_heartbeat"
        private const val KEY_DEVICE_ID = "device_id"
        private const val HEARTBEAT_PROBE_TIMEOUT_MS = 10_000L
        private const val HEARTBEAT_PROBE_RETRY_MS = 5_000L
        private const val HEARTBEAT_INTERVAL_DEFAULT_MS = 5_000L
        private const val HEARTBEAT_INTERVAL_MAX_MS = 30_000L
        private const val DEFAULT_HEARTBEAT_INTERVAL_SECONDS = 5L
        private const val MIN_HEARTBEAT_INTERVAL_SECONDS = 1L
        private const val HEARTBEAT_RTT_MAX_MS = 600_000L

        private fun logServerRules(response: PhonePresenceHeartbeatResponse?) {
            FileLogger.d(
                TAG,
                "服务端探活规则: interval=${response?.heartbeatIntervalSeconds}s, " +
                    "timeout=${response?.onlineTimeoutSeconds}s, " +
                    "stability=${response?.stabilityWindowSeconds}s, " +
                    "samples=${response?.latencySampleCount}, " +
                    "warning=${response?.latencyWarningMs}ms",
            )
        }
    }
}
