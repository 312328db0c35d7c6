package usb.transport

/**
 * 端点清理等一次性操作的结果。
 */
sealed class OperationOutcome {
    abstract fun describe(): String
}

/** 清理完成，丢弃了 bytes 字节 */
data class DrainCompleted(val bytes: Int) : OperationOutcome() {
    override fun describe() = "drained($bytes)"
}
