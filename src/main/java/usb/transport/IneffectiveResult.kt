package usb.transport

/** bulk 端点恢复无效：CLEAR_FEATURE 未成功且探针无数据 */
data class IneffectiveResult(
    val elapsedMs: Long,
    val clearedIn: Boolean,
    val lastProbe: Int,
    val clearedOut: Boolean
) : OperationOutcome() {
    override fun describe() = "ineffective($lastProbe)"
}
