package usb.transport

/**
 * 一笔已结束事务的记录，供判死现场与诊断快照输出。
 */
data class TransactionRecord(
    val opcode: Int,
    val transactionId: Int,
    val responseCode: Int,
    val dataSize: Int,
    val elapsedMs: Long,
    val startedAtMs: Long,
    val failed: Boolean,
    val classification: String?,
    val reason: String?,
) {
    fun describe(now: Long): String =
        "op=0x%04X tx=%d resp=0x%04X bytes=%d elapsed=%dms age=%dms failed=%s class=%s reason=%s".format(
            opcode, transactionId, responseCode, dataSize, elapsedMs, (now - startedAtMs).coerceAtLeast(0L),
            failed, classification, reason
        )
}
