/*
 * Switches a camera's save target over a command channel while remembering which target to put
 * back later. restoreSaveTarget runs a query/consume/query handshake, reads the card-slot
 * capability and the camera's current target, reconciles them with a record persisted per
 * connection key, then calls applySaveTarget to write RAM, CARD or BOTH. Later, restoreIfNeeded
 * writes originalTarget back and clears the record once the camera reports it. The methods share
 * targetState, pending, restorePending, originalTarget and lastKey. applySaveTarget refuses to run
 * until originalTarget is set and pending is true, so restoreSaveTarget must run first.
 */
package app.camera.session

import android.content.SharedPreferences
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import usb.transport.UsbTransactionResult
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 管理相机的保存目标（TF 卡 / 内存 / 两者）。
 */
class SaveTargetController(
    internal val store: LumixStateStore,
    private val connection: () -> String?,
    internal val invoker: CommandSender,
) {

    /**
     * Stays null until a read succeeds; applySaveTarget re-reads the camera whenever it finds null
     * here.
     */
    internal val targetState = MutableStateFlow<LumixTarget?>(null)
    /**
     * Connection key captured by restoreSaveTarget, even when null; while null, canRestoreTo skips
     * persistence and reports success.
     */
    internal var lastKey: String? = null
    /**
     * Mirrors the latest queryPending result and is cleared by a successful consumePending;
     * applySaveTarget refuses to write without it.
     */
    internal var pending = false
    /**
     * True while the camera's target differs from originalTarget; restoreIfNeeded does no traffic
     * and returns true while it is false.
     */
    internal var restorePending = false

    // 恢复时要回到的原始保存目标
    internal var originalTarget: LumixTarget? = null

    // 当前保存目标的只读视图
    val target = targetState.asStateFlow()

    /**
     * Returns false at the first failed step; progress is only asked for the slot capability after
     * the handshake succeeds.
     */
    suspend fun restoreSaveTarget(
        progress: suspend () -> CameraCapability
    ): Boolean {
        if (!queryPending()) {
            return false
        }

        // 消费待处理的保存目标
        if (!consumePending()) {
            return false
        }

        // The second query is needed because consumePending clears pending, and applySaveTarget
        // would refuse without it.
        if (!queryPending()) {
            return false
        }

        // 获取当前卡槽状态
        val cardSlot = progress.invoke()
        if (cardSlot == CameraCapability.UNKNOWN) {
            return false
        }

        // 读取当前相机的保存目标
        val cameraCurrent = readSaveTarget() ?: return false

        // 读取连接标识，用于持久化存储保存目标
        val connectionKey = connection()
        lastKey = connectionKey

        // 确定恢复目标：优先使用持久化记录，否则使用相机当前目标
        val restoreTarget = if (connectionKey == null) {
            cameraCurrent
        } else {
            // 从持久化存储中读取上次的保存目标记录
            val preferences: SharedPreferences = store.preferences
            // The read, the parse and the dropping of a bad record all happen under the
            // preferences object's monitor.
            val state = synchronized(preferences) {
                val value = preferences.getString(connectionKey, null)
                if (value == null) {
                    null
                } else {
                    // Example: "CARD,RAM" gives original CARD, applied RAM and previous null. One
                    // part, four parts, or any name that targetByName maps to null makes the
                    // record rejected and removed.
                    val parts = value.split(",")
                    val original = parts.getOrNull(0)?.let { LumixStateStore.targetByName(it) }
                    val applied = parts.getOrNull(1)?.let { LumixStateStore.targetByName(it) }
                    val previous = parts.getOrNull(2)?.let { LumixStateStore.targetByName(it) }
                    val size = parts.size
                    if (size in 2..3 && original != null && applied != null && (parts.size != 3 || previous != null)) {
                        LumixTargetRestore(original, applied, previous)
                    } else {
                        FileLogger.w("Lumix", "丢弃无法解析的保存目标恢复记录: key=$connectionKey, value=$value")
                        store.commitString(connectionKey, null)
                        null
                    }
                }
            }

            // With no record, the camera's current target is the one to return to later.
            if (state == null) {
                cameraCurrent
            } else if (cameraCurrent == state.original) {
                // 当前目标已经是原始目标，可以直接清除记录
                if (!clearLumixTargetRestore(connectionKey)) {
                    return false
                }

                cameraCurrent
            } else if (
                state.applied != cameraCurrent &&
                state.previous != cameraCurrent
            ) {
                // 当前目标与持久化记录不匹配，清除记录并使用相机当前目标
                if (!clearLumixTargetRestore(connectionKey)) {
                    return false
                }

                cameraCurrent
            } else {
                // The camera sits at applied or previous. With a three-part record, it is first
                // rewritten as "original,current"; if that write fails, the null falls to the
                // elvis and the method returns false. Example: record "CARD,RAM" with the camera
                // at RAM gives restoreTarget CARD and restorePending true.
                if (
                    state.previous == null ||
                    canRestoreTo(state.original, cameraCurrent)
                ) {
                    FileLogger.w(
                        "Lumix",
                        "检测到上次未还原的保存目标: original=${state.original}, current=$cameraCurrent",
                    )
                    state.original
                } else {
                    null
                }
            }
        } ?: return false

        originalTarget = restoreTarget
        targetState.value = cameraCurrent
        restorePending = restoreTarget != cameraCurrent

        // 确定要应用的最终目标：
        // - 卡槽缺失 → 强制内存
        // - 恢复目标为 BOTH → 保持 BOTH
        // - 其他 → 存 TF 卡
        val finalTarget = when {
            cardSlot == CameraCapability.ABSENT -> LumixTarget.RAM
            restoreTarget != LumixTarget.BOTH -> LumixTarget.CARD
            else -> restoreTarget
        }

        // Relies on originalTarget having been set above and pending left true by the second
        // query.
        return applySaveTarget(finalTarget)
    }

    /**
     * Success is judged only by reading the target back; the result of the send is not inspected.
     */
    suspend fun restoreIfNeeded(
        extendedRetry: Boolean
    ): Boolean {
        if (!restorePending) {
            return true
        }
        val originalTarget = this.originalTarget ?: return false
        requestWithRetry(extendedRetry) {
            sendSaveTarget(originalTarget.code)
        }
        val current = parseSaveTarget(
            requestWithRetry(extendedRetry) {
                invoker(37898, intArrayOf(SAVE_TARGET_PROPERTY_CODE), null, true)
            }
        )
        // Set even when parsing fails, so a null here makes the next applySaveTarget re-read the
        // camera.
        targetState.value = current
        if (current == originalTarget) {
            val key = lastKey
            // A failed clear returns false with restorePending still true, so a later call tries
            // again.
            if (key != null && !clearLumixTargetRestore(key)) {
                return false
            }
            restorePending = false
            return true
        }
        return false
    }

    /**
     * The 10-byte little-endian payload is the 4-byte value constant, the 4-byte type constant and
     * the code truncated to a Short. parseSaveTarget expects the same layout back.
     */
    suspend fun sendSaveTarget(code: Int): UsbTransactionResult {
        FileLogger.i("Lumix", "设置相机保存目标=$code")
        return invoker(
            37899,
            intArrayOf(0),
            ByteBuffer.allocate(10)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(SAVE_TARGET_VALUE)
                .putInt(SAVE_TARGET_TYPE)
                .putShort(code.toShort())
                .array(),
            false,
        )
    }

    // parseSaveTarget 解析保存目标属性的 USB 响应
    // 参数：result 是 USB 传输结果，包含目标值数据
    // 返回值：解析后的 LumixTarget 对象，解析失败返回 null
    private fun parseSaveTarget(result: UsbTransactionResult): LumixTarget? {
        val data = result.data ?: return null
        // The size check comes before any get call, so a short buffer returns null instead of
        // underflowing.
        if (!result.isOk || data.size < 10) {
            return null
        }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val expectedValue = buffer.getInt()
        val expectedType = buffer.getInt()
        val actualCode = buffer.getShort()
        // The header must echo the constants that sendSaveTarget writes; otherwise the code is not
        // trusted as a target.
        if (expectedValue != SAVE_TARGET_VALUE || expectedType != SAVE_TARGET_TYPE) {
            return null
        }
        var i = 0
        // A linear search over the enum; a code that matches no entry gives null.
        while (i < LumixTarget.values().size) {
            val candidate = LumixTarget.values()[i]
            if (candidate.code == actualCode.toInt()) {
                return candidate
            }
            i++
        }
        return null
    }

    // requestWithRetry 带重试的请求方法，设备忙 (0x2019) 时按退避间隔重试
    // 参数：
    //   extendedRetry - 是否使用长重试序列
    //   request - 要执行的 USB 请求代码
    // 返回值：USB 操作的封装结果
    suspend fun requestWithRetry(
        extendedRetry: Boolean,
        request: suspend () -> UsbTransactionResult,
    ): UsbTransactionResult {
        // 长重试：150/300/600/1000/1500/2000ms
        // 短重试：150/300ms
        val delays = if (extendedRetry) BACKOFF_MS else SHORT_BACKOFF_MS
        // The first attempt is not delayed. Short mode makes at most 3 calls with 450 ms of
        // waiting; long mode makes at most 7 with 5550 ms. The last response is returned even if
        // it is still busy.
        var response = request()
        var index = 0
        while (index < delays.size && response.responseCode == 0x2019) {
            delay(delays[index])
            response = request()
            index = index + 1
        }
        return response
    }

    // queryPending 查询保存目标是否处于待处理状态
    // 返回值：true 表示有待处理的保存目标变更
    suspend fun queryPending(): Boolean {
        val result =
            invoker(37122, intArrayOf(65537), null, false)
        // Any non-ok response clears pending as well as reporting false.
        pending = result.isOk
        return pending
    }

    // consumePending 消费待处理的保存目标
    // 参数：无参数
    // 返回值：true 表示操作成功，false 表示失败
    internal suspend fun consumePending(): Boolean {
        val result =
            invoker(37123, intArrayOf(), null, false)
        val isOk = result.isOk
        // On failure pending keeps its previous value.
        if (isOk) {
            pending = false
        }
        return isOk
    }

    // readSaveTarget 读取当前相机的保存目标
    // 参数：无参数
    // 返回值：当前保存目标，读取失败返回 null
    suspend fun readSaveTarget(): LumixTarget? {
        // A single attempt with no retry, unlike the read in restoreIfNeeded.
        val response = invoker(37898, intArrayOf(SAVE_TARGET_PROPERTY_CODE), null, true)
        return parseSaveTarget(response)
    }

    suspend fun applySaveTarget(
        newTarget: LumixTarget
    ): Boolean {
        // 保存恢复时使用的原始目标（恢复成功后将回到这个目标）
        val originalTarget = this.originalTarget ?: return false

        // 需要处于待处理状态
        if (!pending) {
            return false
        }

        var currentTarget = targetState.value
        // Only when no target is cached: read it, persist the pair and recompute restorePending
        // before comparing.
        if (currentTarget == null) {
            currentTarget = readSaveTarget()
            if (currentTarget == null) {
                return false
            }
            targetState.value = currentTarget
            if (!canRestoreTo(originalTarget, currentTarget)) {
                return false
            }
            restorePending = currentTarget != originalTarget
        }

        // When the target is unchanged, nothing is sent; only the record and restorePending are
        // refreshed.
        if (currentTarget == newTarget) {
            // 目标未变化：仅在需要恢复时更新持久化记录
            if (restorePending && !canRestoreTo(originalTarget, currentTarget)) {
                return false
            }
            restorePending = currentTarget != originalTarget
            return true
        }
        // Cancellation is checked before the write. After that the send, the re-query, the
        // verification and the record update all finish even if the caller is cancelled.
        coroutineContext.ensureActive()
        return withContext(NonCancellable) {
            // 发送保存目标设置命令
            sendSaveTarget(newTarget.code)

            // 确认当前待处理状态
            if (!queryPending()) {
                return@withContext false
            }

            // 读取并验证新的保存目标
            val updatedTarget = readSaveTarget()
            if (updatedTarget != newTarget) {
                return@withContext false
            }

            targetState.value = newTarget

            // Updated before the record write, so a failed write still leaves restorePending
            // matching the camera.
            restorePending = updatedTarget != originalTarget

            if (!canRestoreTo(originalTarget, newTarget)) {
                return@withContext false
            }

            true
        }
    }

    // canRestoreTo 检查是否可以恢复到指定目标
    // 参数：
    //   originalTarget - 原始目标（初始保存目标）
    //   updatedTarget - 要更新的目标
    // 返回值：true 表示可以恢复，false 表示不允许
    internal fun canRestoreTo(originalTarget: LumixTarget, updatedTarget: LumixTarget): Boolean {
        // Persists the pair rather than only checking it. Example: CARD then RAM stores "CARD,RAM"
        // under lastKey; equal targets clear the key; a null key returns true without writing.
        val key = lastKey ?: return true
        if (updatedTarget == originalTarget) {
            return clearLumixTargetRestore(key)
        }
        return store.commitString(
            key,
            listOf(originalTarget, updatedTarget).joinToString(",") { target ->
                target.name
            },
        )
    }

    // clearSaveTargetRestoreState 清除保存目标恢复状态
    // 参数：key 是恢复状态的存储 key
    // 返回值：true 表示清除成功，false 表示失败
    private fun clearLumixTargetRestore(key: String): Boolean {
        // Writes null for the key, the same call used to drop unparsable records.
        return store.commitString(key, null)
    }

    /**
     * MODEL_PATTERN needs a prefix, letters, one digit, then letters or digits: "DC-GH5S" matches,
     * "DC-S" does not. The backoff arrays set how many retries requestWithRetry allows and how
     * long each waits.
     */
    companion object {
        // 机型列表
        val SUPPORTED_MODELS = setOf(
            "DC-S1", "DC-S1R", "DC-S1H",
            "DC-S1M2", "DC-S1M2ES", "DC-S1RM2",
            "DC-S5", "DC-S5M2", "DC-S5M2X",
            "DC-S9",
            "DC-BS1H", "DC-BGH1",
            "DC-G9", "DC-G9M2",
            "DC-GH5", "DC-GH5S", "DC-GH5M2",
            "DC-GH6", "DC-GH7",
        )

        // Model pattern for matching camera models
        val MODEL_PATTERN = Regex("(?:DC|DMC)-[A-Z]+[0-9][A-Z0-9]*")

        // 保存目标相关的操作码
        val SAVE_TARGET_OPERATION_CODES = setOf(37122, 37123, 37898, 37899)

        // 存储相关的操作码
        val STORAGE_OPERATION_CODES = setOf(4100, 4101, 4103, 4104, 4105)

        // 保存目标属性编码：读取保存目标时使用的属性代码
        private const val SAVE_TARGET_PROPERTY_CODE = 0x08000090

        // 保存目标标识值：用于验证 USB 响应数据的有效性
        private const val SAVE_TARGET_VALUE = 0x08000091

        // 属性类型：读写属性标识
        private const val SAVE_TARGET_TYPE = 0x02

        // 短重试：150/300ms
        private val SHORT_BACKOFF_MS = longArrayOf(
            150L, 300L,
        )

        // 长重试：150/300/600/1000/1500/2000ms
        private val BACKOFF_MS = longArrayOf(
            150L, 300L, 600L, 1_000L, 1_500L, 2_000L,
        )
    }
}
