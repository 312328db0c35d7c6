package usb.transport

/** bulk 端点恢复成功：IN 端点 CLEAR_FEATURE 成功或探针读取完成 */
data class RecoveredResult(
    val elapsedMs: Long,
    val clearedIn: Boolean,
    val lastProbe: Int,
    val clearedOut: Boolean
) : OperationOutcome() {
    fun summary() = "elapsed=${elapsedMs}ms, clearedIn=$clearedIn, clearedOut=$clearedOut, lastProbe=$lastProbe"

    override fun describe() = "recovered($lastProbe)"
}
