package usb.transport

/**
 * 传输层诊断快照（只读视图）。
 */
data class TransportDiagnosticSnapshot(
    /** 当前事务 ID */
    val currentTransactionId: Int,
    /** 上次完成的事务 */
    val lastCompletedTransaction: TransactionRecord?,
    /** 连续 IO 失败次数 */
    val consecutiveIoFailures: Int,
    /** 上次 IO 失败原因 */
    val lastIoFailureReason: String?,
    /** 上次 IO 失败时间 */
    val lastIoFailureAtMs: Long,
    /** 传输层是否已死亡 */
    val transportDead: Boolean,
    /** 最近 IN 读耗时 / 超时配置 */
    val lastInReadElapsedMs: Long,
    val lastInReadTimeoutMs: Int,
    val defersDeadDecision: Boolean,
    /** 上次成功事务距今毫秒 */
    val lastSuccessAgeMs: Long,
    /** 连续可恢复失败次数 */
    val consecutiveRecoverable: Int,
    /** 最近事务摘要 */
    val recentTransactions: List<TransactionRecord>,
)
